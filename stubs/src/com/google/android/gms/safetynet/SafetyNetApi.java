/*
 * Stand-in for Google's reCAPTCHA service (com.google.android.gms.safetynet), which needs Google's
 * servers and Play services: the answer that carries the user's token.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
