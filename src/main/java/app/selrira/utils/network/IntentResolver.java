package app.selrira.utils.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Finds the installed app that a task asks to open.
 */
public class IntentResolver
{
    /**
     * An intent that opens url in the app appPackage, or null when that app is not installed.
     */
    public static Intent resolve(Context context, String appPackage, String url)
    {
        if (appPackage == null || context.getPackageManager().getLaunchIntentForPackage(appPackage) == null)
        {
            return null;
        }
        Intent intent = url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : context.getPackageManager().getLaunchIntentForPackage(appPackage);
        intent.setPackage(appPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
