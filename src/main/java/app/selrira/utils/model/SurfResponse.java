/*
 * The main server reply. Gson parses it, and it is passed as a Parcelable. It wraps a SurfConfig,
 * an Account, result and notice strings, and cleanup settings. It also holds a list of ClickRecord
 * timings that the app builds locally. startNewClick appends and starts a record, then
 * finishLastClick and setLastClickText act on the most recent one, so a click is started before it
 * is stopped or labelled. The Parcel constructor and writeToParcel must keep the same field order.
 */
package app.selrira.utils.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import v2.app.selrira.utils.timing.ClickRecord;

import java.util.ArrayList;
import java.util.List;

public class SurfResponse implements Parcelable, Response {

    public static final Creator<SurfResponse> CREATOR = new Creator<SurfResponse>() {
        @Override
        public SurfResponse createFromParcel(Parcel in) {
            return new SurfResponse(in);
        }

        @Override
        public SurfResponse[] newArray(int size) {
            return new SurfResponse[size];
        }
    };

    @SerializedName("account")
    @Expose
    private Account account;

    /**
     * Labels only the most recent record, and does nothing when no records exist.
     */
    public void setLastClickText(String text) {

        if (getUserClicks().size() > 0) {
            getUserClicks().get(getUserClicks().size() - 1).setLabel(text);
        }
    }

    @SerializedName("clear_temporary_files")
    @Expose
    private String clearTemporaryFiles;

    @SerializedName("clear_cookies")
    @Expose
    private String clearCookies;

    public Account getAccount() {
        return account;
    }

    @SerializedName("test")
    @Expose
    private Object test;

    public ArrayList<String> getCheckApps() {
        return checkApps;
    }

    @SerializedName("check_apps_installed")
    @Expose
    private ArrayList<String> checkApps;

    @SerializedName("error")
    @Expose
    private Boolean error;
    @SerializedName("last_result")
    @Expose
    private String lastResult;
    @SerializedName("next_result")
    @Expose
    private String nextResult;
    @SerializedName("surf")
    @Expose
    private SurfConfig surf;

    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("notice")
    @Expose
    private String notice;
    @SerializedName("notice_pinned")
    @Expose
    private Boolean noticePinned;
    @SerializedName("info")
    @Expose
    private String info;

    @SerializedName("userClicks")
    @Expose
    private List<ClickRecord> userClicks;

    protected SurfResponse(Parcel in) {
        byte inError = in.readByte();
        // The nullable Boolean uses three byte codes so that null survives the parcel: 0x02 means
        // null, 0x01 true, and 0x00 false, matching writeToParcel.
        error = inError == 0x02 ? null : inError != 0x00;
        lastResult = in.readString();
        nextResult = in.readString();
        // readValue reads the type tag that writeValue stored, so surf, account and test must stay
        // in the same order on both sides. A class loader is passed so Parcelable objects can be
        // rebuilt.
        surf = (SurfConfig) in.readValue(SurfConfig.class.getClassLoader());
        account = (Account) in.readValue(Account.class.getClassLoader());
        test = in.readValue(Object.class.getClassLoader());
        // The flag byte 0x01 means a ClickRecord list follows, and any other value leaves
        // userClicks null.
        if (in.readByte() == 0x01) {
            userClicks = new ArrayList<ClickRecord>();
            in.readList(userClicks, ClickRecord.class.getClassLoader());
        } else {
            userClicks = null;
        }

        clearCookies = in.readString();
        clearTemporaryFiles = in.readString();
        token = in.readString();
        notice = in.readString();
        noticePinned = (Boolean) in.readValue(Boolean.class.getClassLoader());
        info = in.readString();
    }

    public String getToken() {
        return token;
    }

    public String getNotice() {
        return notice;
    }

    public Boolean getNoticePinned() {
        return noticePinned;
    }

    public String getInfo() {
        return info;
    }

    public String getClearCookies() {
        return clearCookies;
    }

    public String getClearTemporaryFiles() {
        return clearTemporaryFiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getError() {
        return error;
    }

    public String getLastResult() {
        return lastResult;
    }

    public String getNextResult() {
        return nextResult;
    }

    public SurfConfig getSurf() {
        return surf;
    }

    public List<ClickRecord> getUserClicks() {
        // The list is created lazily, so callers never get null. Once it exists, writeToParcel
        // writes flag 0x01 even for an empty list, and the parcelled copy comes back empty rather
        // than null.
        if (userClicks == null) {
            userClicks = new ArrayList<>();
        }
        return userClicks;
    }

    public void finishLastClick() {
        // Stops only the last record, and earlier records are left as they are.
        if (getUserClicks().size() > 0)
            getUserClicks().get(getUserClicks().size() - 1).stop();
    }

    public void startNewClick() {
        // The getUserClicks call here creates the list if needed, which is why the next line can
        // use the field directly. The new record starts timing right after it is appended.
        getUserClicks().add(new ClickRecord());
        userClicks.get(getUserClicks().size() - 1).start();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Encodes null as 0x02, true as 0x01 and false as 0x00, the codes the Parcel constructor
        // decodes.
        dest.writeByte((byte) (error == null ? 0x02 : error ? 0x01 : 0x00));
        dest.writeString(lastResult);
        dest.writeString(nextResult);
        dest.writeValue(surf);
        dest.writeValue(account);
        dest.writeValue(test);
        if (userClicks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(userClicks);
        }
        dest.writeString(clearCookies);
        dest.writeString(clearTemporaryFiles);
        dest.writeString(token);
        dest.writeString(notice);
        dest.writeValue(noticePinned);
        dest.writeString(info);
    }
}
