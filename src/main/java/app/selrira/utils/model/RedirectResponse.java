/*
 * A server reply that holds only the "redirect" string filled in by Gson.
 */
package app.selrira.utils.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RedirectResponse implements Response {

    @SerializedName("redirect")
    @Expose
    private String redirect;

    public String getRedirect() {
        return redirect;
    }

}
