/*
 * Wraps the private "Prefer" SharedPreferences to hold the login, the session cookie and arbitrary
 * string values. The getters return an empty string when a key is missing or reading fails.
 * getCookies joins the two stored values into one Cookie header value for HTTP requests.
 */
package app.selrira.utils.network;

import android.content.Context;
import android.content.SharedPreferences;

public class AppStorage
{
    private final SharedPreferences preferences;

    public AppStorage(Context appContext)
    {
        this.preferences = appContext.getSharedPreferences("Prefer", Context.MODE_PRIVATE);
    }

    public String getLogin()
    {
        // An empty string, not null, is the "no value" result, both for a missing key and for a
        // caught exception.
        String retValue = "";
        try
        {
            retValue = preferences.getString("login", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retValue;
    }

    public String getValue(String key)
    {
        String retValue = "";
        try
        {
            retValue = preferences.getString(key, "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retValue;
    }

    public void putValue(String key, String data)
    {
        try
        {
            final SharedPreferences.Editor editor = preferences.edit();

            editor.putString(key, data);
            // apply() writes in the background and returns at once. A read in this process still
            // sees the new value right away.
            editor.apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getSessionCookie()
    {
        String retValue = "";
        try
        {
            retValue = preferences.getString("session_cookie", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * The site's cookies for a request header: the stored session and login.
     */
    public String getCookies()
    {
        // Example: session "abc" and login "bob" give "session=abc; login=bob". With nothing
        // stored the result is "session=; login=". The header is always built, even when both
        // values are empty.
        return "session=" + getSessionCookie() + "; login=" + getLogin();
    }

    public void setLogin(String login)
    {
        try
        {
            final SharedPreferences.Editor editor = preferences.edit();

            editor.putString("login", login);
            // commit() writes to disk synchronously before returning, unlike putValue's apply().
            // The boolean result is ignored.
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setSessionCookie(String sessionCookie)
    {
        try
        {
            final SharedPreferences.Editor editor = preferences.edit();

            editor.putString("session_cookie", sessionCookie);
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
