/*
 * Static helpers that read and write strings and booleans in one private SharedPreferences file
 * named "preferences". Each call looks the file up again through the given Context. Writes use
 * apply(), so the in-memory value changes at once and the disk write happens asynchronously.
 */
package app.selrira.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as an empty string, not null.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }
}
