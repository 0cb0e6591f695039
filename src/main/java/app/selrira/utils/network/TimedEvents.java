/*
 * A TimerTask that reports a running total of milliseconds to a TickListener. start() creates its
 * own Timer and schedules this task. On every run the stored period is added to the total and
 * passed to onTick.
 */
package app.selrira.utils.network;

import java.util.Timer;
import java.util.TimerTask;

public class TimedEvents extends TimerTask
{
    TickListener listener;
    private Timer timer;
    private int elapsedMillis = 0;
    private int periodMillis;

    public interface TickListener
    {
        void onTick(int elapsedMillis);
    }

    public TimedEvents()
    {
    }

    public void start(int delayMillis, int periodMillis)
    {
        this.periodMillis = delayMillis;
        timer = new Timer();
        // A TimerTask can be scheduled only once, so a second start() on the same object throws
        // IllegalStateException.
        timer.schedule(this, delayMillis, periodMillis);
    }

    public void setListener(TickListener listener)
    {
        this.listener = listener;
    }

    /**
     * This runs on the Timer's background thread, so onTick must not touch views directly. The
     * total grows by periodMillis on each tick, for example 500, 1000, 1500.
     */
    @Override
    public void run()
    {
        elapsedMillis += periodMillis;
        if (listener != null)
        {
            listener.onTick(elapsedMillis);
        }
    }
}
