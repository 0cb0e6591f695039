/*
 * The surf task description parsed from JSON by Gson. It holds page settings and an ordered list
 * of Click steps. A cursor, clickIndex, walks through that list: nextClick advances it,
 * getCurrentClick and getNextClick read it, and setClickIndex sets it directly. clickIndex and
 * started are local state, not part of the JSON. The object is passed on as a Parcelable whose
 * constructor mirrors writeToParcel field by field, with query last in both.
 */
package app.selrira.utils.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SurfConfig implements Parcelable {

    public static final Creator<SurfConfig> CREATOR = new Creator<SurfConfig>() {
        @Override
        public SurfConfig createFromParcel(Parcel in) {
            return new SurfConfig(in);
        }

        @Override
        public SurfConfig[] newArray(int size) {
            return new SurfConfig[size];
        }
    };
    @SerializedName("query")
    @Expose
    private String query;
    @SerializedName("page_id")
    @Expose
    private String pageId;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("referer")
    @Expose
    private String referer;
    @SerializedName("user_agent")
    @Expose
    private String userAgent;
    @SerializedName("timer")
    @Expose
    private String timer;
    @SerializedName("timeout")
    @Expose
    private String timeout;
    @SerializedName("instructions")
    @Expose
    private String instructions;
    @SerializedName("ch")
    @Expose
    private String channel;
    @SerializedName("clicks")
    @Expose
    private List<Click> clicks = null;
    @SerializedName("captcha_small")
    @Expose
    private String captchaSmall;
    @SerializedName("captcha_big")
    @Expose
    private String captchaBig;
    @SerializedName("verify_with_recaptcha")
    @Expose
    private String verifyWithRecaptcha;
    /**
     * This is the cursor into clicks. A negative value means there is no current click, so
     * getCurrentClick and getNextClick return null.
     */
    private int clickIndex;
    private boolean started = false;
    @SerializedName("screenshots")
    @Expose
    private String screenshots;
    @SerializedName("waiting_id")
    @Expose
    private String waitingId;
    @SerializedName("captcha_disabled")
    @Expose
    private int captchaDisabled;
    @SerializedName("instructions_url")
    @Expose
    private String instructionsUrl;
    @SerializedName("disable_repeat_clicks")
    @Expose
    private String disableRepeatClicks;
    @SerializedName("scroll")
    @Expose
    private int scroll;
    @SerializedName("run_app")
    @Expose
    private int runApp;

    protected SurfConfig(Parcel in) {
        pageId = in.readString();
        url = in.readString();
        referer = in.readString();
        userAgent = in.readString();
        timer = in.readString();
        timeout = in.readString();
        instructions = in.readString();
        channel = in.readString();
        // A flag byte tells a null list apart from a list that follows. 0x01 means writeList wrote
        // the clicks next, and anything else leaves clicks null.
        if (in.readByte() == 0x01) {
            clicks = new ArrayList<Click>();
            in.readList(clicks, Click.class.getClassLoader());
        } else {
            clicks = null;
        }
        captchaSmall = in.readString();
        captchaBig = in.readString();
        verifyWithRecaptcha = in.readString();
        clickIndex = in.readInt();
        started = in.readByte() == 0x01;
        screenshots = in.readString();
        waitingId = in.readString();
        captchaDisabled = in.readInt();
        instructionsUrl = in.readString();
        disableRepeatClicks = in.readString();
        scroll = in.readInt();
        runApp = in.readInt();
        query = in.readString();
    }

    public void markStarted() {
        started = true;
    }

    public void setClickIndex(int clickIndex) {
        this.clickIndex = clickIndex;
    }

    public String getCaptchaBig() {
        return captchaBig;
    }

    public int getCaptchaDisabled() {
        return captchaDisabled;
    }

    public String getCaptchaSmall() {
        return captchaSmall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getChannel() {
        return channel;
    }

    public List<Click> getClicks() {
        return clicks;
    }

    public Click getNextClick() {
        // Peeks at the click after the current one without moving the cursor. For example, with 3
        // clicks and clickIndex 1 it returns clicks[2], and with clickIndex 2 it returns null.
        if (clickIndex > -1 && clicks.size() > clickIndex + 1)
            return clicks.get(clickIndex + 1);
        else
            return null;
    }

    public String getDisableRepeatClicks() {
        return disableRepeatClicks;
    }

    public int getClickIndex() {
        return clickIndex;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getInstructionsUrl() {
        return instructionsUrl;
    }

    public Click nextClick() {
        // The index is incremented first and then undone on the next line if no click exists
        // there, so the cursor never moves past the last element. For example, from -1 the first
        // call returns clicks[0]. With 2 clicks at index 1 the call tries 2, returns null and
        // stays at 1. A null list also leaves the index unchanged.
        clickIndex += 1;
        if (clicks != null)
            if (clicks.size() > clickIndex)
                return clicks.get(clickIndex);
        clickIndex -= 1;
        return null;
    }

    public String getPageId() {
        return pageId;
    }

    public String getQuery() {
        return query;
    }

    public String getReferer() {
        return referer;
    }

    public int getRunApp() {
        return runApp;
    }

    public Integer getScreenshots() {
        // Converts the screenshots string to an Integer. The result is null when the field is
        // absent, and also null when the string is not a number, after printing the stack trace.
        Integer outResult = null;
        try {
            if (screenshots != null)
                outResult = Integer.valueOf(screenshots);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return outResult;
    }

    public int getScroll() {
        return scroll;
    }

    public Click getCurrentClick() {
        // A negative index gives null. Otherwise the index is used directly, so it must be within
        // the bounds of clicks.
        if (clickIndex > -1) {
            return clicks.get(clickIndex);
        } else return null;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getTimer() {
        return timer;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageId);
        dest.writeString(url);
        dest.writeString(referer);
        dest.writeString(userAgent);
        dest.writeString(timer);
        dest.writeString(timeout);
        dest.writeString(instructions);
        dest.writeString(channel);
        // This is the same null/list flag byte that the Parcel constructor reads: 0x00 for null,
        // 0x01 followed by the list.
        if (clicks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(clicks);
        }
        dest.writeString(captchaSmall);
        dest.writeString(captchaBig);
        dest.writeString(verifyWithRecaptcha);
        dest.writeInt(clickIndex);
        dest.writeInt(started ? 1 : 0);
        dest.writeString(screenshots);
        dest.writeString(waitingId);
        dest.writeInt(captchaDisabled);
        dest.writeString(instructionsUrl);
        dest.writeString(disableRepeatClicks);
        dest.writeInt(scroll);
        dest.writeInt(runApp);
        dest.writeString(query);
    }

    public String getVerifyWithRecaptcha() {
        return verifyWithRecaptcha;
    }

    public String getWaitingId() {
        return waitingId;
    }

    public boolean isStarted() {
        return started;
    }
}
