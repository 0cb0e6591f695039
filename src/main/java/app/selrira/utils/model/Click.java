/*
 * One click step of a surf task. Gson fills the @Expose fields from the JSON keys named in
 * @SerializedName, and the object moves between components as a Parcelable. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so a field added to one must be
 * added to the other at the same position.
 */
package app.selrira.utils.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Click implements Parcelable {

    public static final Creator<Click> CREATOR = new Creator<Click>() {
        @Override
        public Click createFromParcel(Parcel in) {
            return new Click(in);
        }

        @Override
        public Click[] newArray(int size) {
            return new Click[size];
        }
    };
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("timer")
    @Expose
    private String timer;
    @SerializedName("target")
    @Expose
    private String target;
    @SerializedName("url_forbidden")
    @Expose
    private String urlForbidden;

    public String getQuery() {
        return query;
    }

    @SerializedName("query")
    @Expose
    private String query;
    @SerializedName("scroll")
    @Expose
    private int scroll;
    /**
     * This is local state that is not in the JSON. It starts false and is set only by markDone,
     * and it survives only through the parcel.
     */
    private boolean done;

    protected Click(Parcel in) {
        text = in.readString();
        url = in.readString();
        timer = in.readString();
        target = in.readString();
        urlForbidden = in.readString();
        query = in.readString();
        scroll = in.readInt();
        done = in.readByte() == 1;
    }

    public int getTimerSeconds() {
        // The value falls back to 30 when timer is null or not a whole number. For example, "45"
        // gives 45, while "abc" or null makes Integer.valueOf throw, so 30 is kept.
        int seconds = 30;
        try {
            seconds = Integer.valueOf(timer);
        } catch (Exception ignored) {
        }
        return seconds;
    }

    public int getScroll() {
        return scroll;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlForbidden() {
        return urlForbidden;
    }

    public boolean isDone() {
        return done;
    }

    public void markDone() {
        done = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(timer);
        dest.writeString(target);
        dest.writeString(urlForbidden);
        dest.writeString(query);
        dest.writeInt(scroll);
        dest.writeInt(done ? 1 : 0);
    }
}
