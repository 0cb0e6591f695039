/*
 * An ElapsedTimer with a text label that can be passed between Android components as a Parcelable.
 * writeToParcel writes the label, start, finish and period in that order. The Parcel constructor
 * reads them back in the same order.
 */
package v2.app.selrira.utils.timing;

import android.os.Parcel;
import android.os.Parcelable;

public class ClickRecord extends ElapsedTimer implements Parcelable
{
    public ClickRecord()
    {

    }

    /**
     * Fields must be read in exactly the order writeToParcel wrote them. Reordering either side
     * makes values land in the wrong fields.
     */
    public ClickRecord(Parcel in)
    {
        label = in.readString();
        startTime = in.readLong();
        finishTime = in.readLong();
        periodMillis = in.readLong();
    }

    /**
     * Android uses this CREATOR to rebuild ClickRecord objects and arrays from a Parcel.
     */
    public static final Creator<ClickRecord> CREATOR = new Creator<ClickRecord>()
    {
        @Override
        public ClickRecord createFromParcel(Parcel in)
        {
            return new ClickRecord(in);
        }

        @Override
        public ClickRecord[] newArray(int size)
        {
            return new ClickRecord[size];
        }
    };

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Declared only in this subclass, unlike the timing fields, and it has no Gson annotations.
     */
    private String label;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(label);
        dest.writeLong(startTime);
        dest.writeLong(finishTime);
        dest.writeLong(periodMillis);
    }
}
