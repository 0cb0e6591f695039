/*
 * Application subclass that keeps process-wide static state. That state is the app instance and
 * context, a lazily made storage object, one background countdown worker thread, a result
 * callback, and the last balance string with the uptime it was set. onCreate must run before the
 * static getters are useful, because it fills instance and appContext and may switch
 * AppConfig.baseUrl to a test server. Activities record themselves here as current on resume and
 * clear it on pause.
 */
package v2.app.selrira;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.multidex.MultiDex;

import app.selrira.utils.PrefsUtil;
import app.selrira.utils.ResultHandler;
import app.selrira.utils.model.SurfResponse;
import app.selrira.utils.network.AppLogger;
import app.selrira.utils.network.AppStorage;
import app.selrira.utils.network.CountdownTask;

public class AppCore extends Application {

    private static AppCore instance;
    private static AppStorage storage;

    private Activity currentActivity = null;

    private static Context appContext;
    private static Thread workerThread;
    private static CountdownTask worker;
    private static ResultHandler callback;

    private static String balance = "";
    private static long balanceTime;

    public static SurfResponse lastSurfResponse = null;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installed right after the base context is attached, so classes in secondary dex files
        // can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        appContext = getApplicationContext();
        AppLogger.setContext(appContext);

        // When the test-server flag is set, the saved URL replaces baseUrl, and an empty saved URL
        // falls back to defaultBaseUrl. Without the flag, baseUrl keeps its initial value.
        if (PrefsUtil.getBoolean(this, "TEST_SERVER_ENABLED")) {
            String testUrl = PrefsUtil.getString(this, "TEST_SERVER_URL");

            AppConfig.baseUrl = testUrl.isEmpty() ? AppConfig.defaultBaseUrl : testUrl;
        }
    }

    /**
     * Signals any still-running worker to stop before creating a new CountdownTask on a fresh
     * thread. A terminated thread is simply replaced.
     */
    public static void startWorker(int timeout, Handler handler) {
        if (workerThread != null) {
            if (workerThread.getState() != Thread.State.TERMINATED ) {
                worker.stop();
                workerThread = null;
            }
        }

        worker = new CountdownTask(handler, timeout, false);
        workerThread = new Thread(worker);
        workerThread.start();
    }

    public static void attachHandler(Handler handler) {
        // Needs startWorker to have run first; until then worker is null and this throws
        // NullPointerException.
        worker.setHandler(handler);
    }

    public static void setBalance(String balance) {
        // Stamps the uptime so isBalanceFresh can judge how old the value is.
        balanceTime = SystemClock.uptimeMillis();
        AppCore.balance = balance;
    }

    public static void setCallback(ResultHandler handler) {
        callback = handler;
    }

    public static String getBalance() {
        return balance;
    }

    public static ResultHandler getCallback() {
        return callback;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AppCore getInstance() {
        return instance;
    }

    public static AppStorage getStorage() {
        // Created on first call from appContext, so this needs onCreate to have run.
        if (storage == null) {
            storage = new AppStorage(appContext);
        }

        return storage;
    }

    /**
     * Fresh means set within the last 10000 ms of uptime. If setBalance never ran,
     * balanceTime is 0 and the clock is compared against boot.
     */
    public static boolean isBalanceFresh() {

        return Math.abs(SystemClock.uptimeMillis() - balanceTime) <= 10000;
    }

    public static boolean isWorkerRunning() {
        return workerThread != null && workerThread.getState() != Thread.State.TERMINATED;
    }

    public static void stopWorker() {
        if (workerThread != null) {
            if (workerThread.getState() != Thread.State.TERMINATED ) {
                worker.stop();
                workerThread = null;
            }
        }
    }

    public Activity getCurrentActivity(){
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity){
        this.currentActivity = currentActivity;
    }
}
