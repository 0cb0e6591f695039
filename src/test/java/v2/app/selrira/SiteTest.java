package v2.app.selrira;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.AppStorage;
import app.selrira.webview.MessageRouter;
import standin.SurfSite;

/**
 * Runs the app against a fresh stand-in site, reached through the app's own test-server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected SurfSite site;
    protected AppCore app;

    @Before
    public void startSite() throws Exception {
        site = new SurfSite().start();
        app = (AppCore) RuntimeEnvironment.getApplication();
        Field storage = AppCore.class.getDeclaredField("storage");
        storage.setAccessible(true);
        storage.set(null, null);
        AppCore.setCallback(null);
        MessageRouter.lastJson = null;
        PrefsUtil.putBoolean(app, "TEST_SERVER_ENABLED", true);
        PrefsUtil.putString(app, "TEST_SERVER_URL", site.url());
        app.onCreate();
    }

    @After
    public void stopSite() {
        AppCore.stopWorker();
        site.stop();
    }

    protected AppStorage storage() {
        return AppCore.getStorage();
    }

    /** Signs the account in at the site and stores the session as the login screen does. */
    protected void signIn(String login) {
        storage().setSessionCookie(site.signIn(login));
        storage().setLogin(login);
    }

    /** Runs the main looper until the condition holds; the app's network calls run on their own threads. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        await("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
