/*
 * Stand-in for Google's reCAPTCHA service (com.google.android.gms.safetynet), which needs Google's
 * servers and Play services. A solved check answers a token made of the site key and a one-time
 * part ("<site key>.<nonce>"), which the stand-in site checks against the key it handed out; a
 * missing site key fails with an ApiException, as the service does.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNet {

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }

    public static class SafetyNetClient {
        public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
            if (siteKey == null || siteKey.isEmpty()) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
            }
            return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(siteKey + "." + UUID.randomUUID()));
        }
    }
}
