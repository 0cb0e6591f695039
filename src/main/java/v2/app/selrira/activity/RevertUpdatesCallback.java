/*
 * Second-stage OkHttp callback for the update-check setting. When the send request fails, it
 * writes the inverse of the checkbox state to CHECK_UPDATES; a received response is ignored.
 */
package v2.app.selrira.activity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import v2.app.selrira.AppCore;
import app.selrira.utils.PrefsUtil;

class RevertUpdatesCallback implements Callback {
    final UpdateCheckCallback owner;

    RevertUpdatesCallback(UpdateCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Call call, Response response) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        PrefsUtil.putBoolean(AppCore.getAppContext(), "CHECK_UPDATES", !owner.box.isChecked());
    }
}
