/*
 * First stage of saving the update-check setting, after the availability check. A body longer than
 * one character is sent with the session and login cookies through ServerApi.sendUpdatesSetting,
 * and RevertUpdatesCallback handles that second request. If this first request fails,
 * CHECK_UPDATES is set to the inverse of the checkbox, which undoes the value SettingsActivity
 * stored. An unsuccessful or near-empty response leaves the stored value unchanged.
 */
package v2.app.selrira.activity;

import android.widget.CheckBox;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import v2.app.selrira.AppCore;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.ServerApi;

class UpdateCheckCallback implements Callback {
    final CheckBox box;
    final String session;
    final String loginCookie;

    UpdateCheckCallback(SettingsActivity activity, CheckBox box, String session, String loginCookie) {
        this.box = box;
        this.session = session;
        this.loginCookie = loginCookie;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) return;
        String data = response.body().string();
        if (data == null || data.length() <= 1) return;
        ServerApi.sendUpdatesSetting(new RevertUpdatesCallback(this), session, loginCookie, data);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        PrefsUtil.putBoolean(AppCore.getAppContext(), "CHECK_UPDATES", !box.isChecked());
    }
}
