package v2.app.selrira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.selrira.utils.PrefsUtil;
import standin.SurfSite;
import v2.app.selrira.activity.StartActivity;

/**
 * The app's start, as its host starts it: the launcher StartActivity, with the stand-in site
 * running on 127.0.0.1 and the app's test-server setting pointing at it. Prints each screen it
 * reaches with the texts on it. Run by the README's start command; it is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SurfSite site = new SurfSite().start();
        AppCore app = (AppCore) RuntimeEnvironment.getApplication();
        PrefsUtil.putBoolean(app, "TEST_SERVER_ENABLED", true);
        PrefsUtil.putString(app, "TEST_SERVER_URL", site.url());
        app.onCreate();
        System.out.println("Stand-in site: " + site.url());

        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        print(screen);
        Intent next = null;
        for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            print(Robolectric.buildActivity(type, next).setup().get());
        }
        site.stop();
    }

    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
