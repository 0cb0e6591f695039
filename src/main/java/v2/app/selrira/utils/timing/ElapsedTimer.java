/*
 * Measures the wall-clock time between start() and stop() in milliseconds. The fields are marked
 * for Gson serialization under their own names. -1 in a field means it was never set.
 */
package v2.app.selrira.utils.timing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ElapsedTimer
{
    /**
     * Protected so that ClickRecord can save and restore the fields through a Parcel.
     */
    @SerializedName("startTime")
    @Expose
    protected long startTime = -1;
    @SerializedName("finishTime")
    @Expose
    protected long finishTime = -1;
    @SerializedName("periodMillis")
    @Expose
    protected long periodMillis = -1;

    /**
     * When start() was never called, startTime is still -1, so periodMillis becomes finishTime +
     * 1. Calling stop() again measures from the same start.
     */
    public void stop()
    {
        finishTime = System.currentTimeMillis();
        periodMillis = finishTime - startTime;
    }

    /**
     * Integer division drops the fraction. For example, 2999 ms gives 2. An unset period of -1
     * gives 0, because division rounds toward zero.
     */
    public long getPeriodSeconds()
    {
        return (periodMillis / 1000);
    }

    public void start()
    {
        startTime = System.currentTimeMillis();
    }
}
