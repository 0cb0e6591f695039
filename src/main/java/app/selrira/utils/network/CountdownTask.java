/*
 * Counts whole seconds on the thread that runs it and reports each tick to an Android Handler.
 * Each Message carries the seconds in "countSec" and uses the enum ordinal as its what code. A
 * count-up run reports 0 to totalSeconds-1. A count-down run reports totalSeconds down to 1. It
 * ends with a single stopped or finished event, depending on whether stop() was called.
 */
package app.selrira.utils.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class CountdownTask implements Runnable
{
    public enum CountdownEvent
    {
        increment, finished, stopped
    }

    /**
     * Volatile, so a stop() call from another thread is seen by the loop in run() without locking.
     */
    private volatile boolean stopRequested = false;
    private int totalSeconds;
    private boolean countUp;
    private Handler handler;
    /**
     * Guards handler, so setHandler can swap or clear the target while run() is sending, without a
     * send reaching a half-changed reference.
     */
    private Object lock = new Object();

    private int elapsed = 0;

    private void setStopRequested(boolean newValue)
    {
        if (stopRequested != newValue)
        {
            this.stopRequested = newValue;
        }
    }

    public void stop()
    {
        setStopRequested(true);
    }

    public CountdownTask(Handler h, int totalSeconds, boolean countUp)
    {
        handler = h;
        this.totalSeconds = totalSeconds;
        this.countUp = countUp;
    }

    /**
     * Sends only an empty message with the what code. If the handler has been cleared to null, the
     * event is dropped.
     */
    private void sendEvent(int command)
    {
        synchronized (lock)
        {
            if (handler != null)
            {
                handler.sendEmptyMessage(command);
            }
        }
    }

    private void sendEvent(Message msg)
    {
        synchronized (lock)
        {
            if (handler != null)
            {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Passing null silences all further events without stopping the count.
     */
    public void setHandler(Handler h)
    {
        synchronized (lock)
        {
            handler = h;
        }
    }

    @Override
    public void run()
    {
        try
        {
            if (countUp)
            {
                // The flag is checked only once per second. After stop() the current sleep still
                // finishes before the loop exits. Example: totalSeconds 3 sends 0, 1, 2 over about
                // three seconds, then finished. A value of 0 or less sends no ticks, only
                // finished.
                while (elapsed < totalSeconds && stopRequested == false)
                {
                    Message message = new Message();
                    message.what = CountdownEvent.increment.ordinal();
                    final Bundle data = message.getData();
                    data.putInt("countSec", elapsed);
                    sendEvent(message);
                    Thread.sleep(1000);
                    elapsed++;
                }
            }
            else
            {
                elapsed = totalSeconds;
                // elapsed is reset to totalSeconds, so the count down always starts from the full
                // value. Example: 3 sends 3, 2, 1 and then finished. The tick for 0 is never sent.
                while (elapsed > 0 && stopRequested == false)
                {
                    Message message = new Message();
                    message.what = CountdownEvent.increment.ordinal();
                    final Bundle data = message.getData();
                    data.putInt("countSec", elapsed);
                    sendEvent(message);
                    Thread.sleep(1000);
                    elapsed--;
                }
            }

            // The final event is chosen from the flag. A stop() that arrives after the last tick's
            // sleep still turns finished into stopped.
            sendEvent(stopRequested ? CountdownEvent.stopped.ordinal() : CountdownEvent.finished.ordinal());
        }
        catch (InterruptedException e)
        {
            // If the thread is interrupted during a sleep, no final event is sent at all.
            e.printStackTrace();
        }
    }
}
