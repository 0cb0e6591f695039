package app.selrira.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method uses the same private "preferences" file, so a key written by one method is read
 * back by any other that uses the same name.
 */
public class PrefsUtil {

    public static String getString3(Context context, String str, String str2) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(str, str2);
    }

    public static boolean getBoolean3(Context context, String str) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(str, false);
    }

    public static boolean getBoolean2(Context context, String str, boolean z) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(str, z);
    }

    public static String getString2(Context context, String str) {
        // A missing key gives "", never null.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(str, "");
    }

    public static void putString(Context context, String str, String str2) {
        SharedPreferences.Editor edit = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        edit.putString(str, str2);
        // apply() updates memory at once and writes to disk in the background. A read straight
        // after sees the new value, but it may not be on disk yet.
        edit.apply();
    }

    public static void putBoolean(Context context, String str, boolean z) {
        SharedPreferences.Editor edit = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean(str, z);
        edit.apply();
    }
}
