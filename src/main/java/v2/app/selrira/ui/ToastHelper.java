/*
 * Shows a long toast on the application context, placed at the top, center or bottom by name.
 */
package v2.app.selrira.ui;

import android.view.Gravity;
import android.widget.Toast;

import v2.app.selrira.AppCore;

public class ToastHelper {

    public static void showToast(String msg, String pos) {
        Toast toast = Toast.makeText(AppCore.getAppContext(), msg, Toast.LENGTH_LONG);
        // Names are case-sensitive, so any other value, such as top, falls back to center, and a
        // null pos throws.
        switch (pos) {
            case "TOP":
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case "CENTER":
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            case "BOTTOM":
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            default:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
        }
        toast.show();
    }
}
