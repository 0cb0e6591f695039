/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Data-payload messages go to
 * showDataNotification, which either toggles a test-server preference or posts a notification that
 * opens MainActivity with the message type and URL as extras, optionally with a large icon fetched
 * by downloadBitmap. Messages with only a notification payload go to the simpler showNotification.
 * onNewToken passes the token to sendFcmToken, which stores it and uploads it when a login cookie
 * is saved. Both notification paths share one channel id and notification id 0.
 */
package v2.app.selrira.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import v2.app.selrira.AppCore;
import v2.app.selrira.AppConfig;
import v2.app.selrira.R;
import v2.app.selrira.activity.MainActivity;
import app.selrira.utils.PrefsUtil;
import app.selrira.utils.network.ServerApi;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Downloads and decodes synchronously, so the calling thread blocks until the image arrives.
     * Returns null on a malformed URL or a failed connection or read, since MalformedURLException
     * is an IOException. Also returns null when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Runs after try-with-resources has closed the stream, so the connection is
                // released whether decoding returns or throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A type of test_server is a control message that changes preferences and returns without
     * posting anything. Every other data message becomes a notification built from the title,
     * text, url and image keys.
     */
    private void showDataNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data.containsKey("type")) {
            String type = data.get("type");
            if (type != null && type.equals("test_server")) {
                // May be null when no activity is in the foreground. The toasts are then skipped,
                // but the preference change still happens.
                Activity activity = AppCore.getInstance().getCurrentActivity();
                String mode = data.get("mode");
                // Mode 1 turns the test server on and mode 0 turns it off. Any other or missing
                // mode changes nothing, but still returns before a notification is built.
                if (mode != null && mode.equals("1")) { // Включить
                    PrefsUtil.putBoolean(this, "TEST_SERVER", true);

                    if (activity != null){
                        // onMessageReceived runs off the main thread, so the toast is posted to
                        // the activity's UI thread, which has the looper a Toast needs.
                        activity.runOnUiThread(() -> {
                            Toast.makeText(AppCore.getAppContext(), "Настройка тестового сервера включена", Toast.LENGTH_LONG).show();
                        });
                    }

                    // Falls back to the default base URL when the push names no server, so
                    // enabling always writes TEST_SERVER_URL.
                    String url = AppConfig.defaultBaseUrl;

                    if (data.containsKey("url")) {
                        url = data.get("url");
                    }

                    PrefsUtil.putString(AppCore.getAppContext(), "TEST_SERVER_URL", url);
                } else if (mode != null && mode.equals("0")) { // Выключить
                    PrefsUtil.putBoolean(this, "TEST_SERVER", false);
                    // Disabling clears both TEST_SERVER and TEST_SERVER_ENABLED, while enabling
                    // sets only TEST_SERVER.
                    PrefsUtil.putBoolean(this, "TEST_SERVER_ENABLED", false);

                    if (activity != null){
                        activity.runOnUiThread(() -> {
                            Toast.makeText(AppCore.getAppContext(), "Настройка тестового сервера отключена", Toast.LENGTH_LONG).show();
                        });
                    }
                }
                return;
            } else
                intent.putExtra("NOTIFICATION", type);
        }

        if (data.containsKey("url"))
            intent.putExtra("URL", data.get("url"));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with this message's type and URL. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(data.get("title"));
        notificationBuilder.setContentText(data.get("text"));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notificationBuilder.setContentIntent(pendingIntent);

        if (data.containsKey("image")) {
            // Blocks the messaging thread until the download ends. A null result simply leaves the
            // large icon unset.
            Bitmap img = downloadBitmap(data.get("image"));
            notificationBuilder.setLargeIcon(img);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 a notification shows only through a channel. Re-creating an existing
        // channel id does not change its importance or sound, so whichever of the two methods
        // creates it first fixes those settings for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, importance);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            notificationChannel.setDescription("Новое сообщение");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 makes each new notification replace the one still shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Opens MainActivity with no extras and no image.
     */
    private void showNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance here versus high for data messages. Because the channel id is the
            // same, only the first creation's importance applies.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, importance);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            notificationChannel.setDescription("Новое сообщение");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Stores the token, then makes two chained asynchronous calls. checkAvailability runs first,
     * and only a body longer than one character leads to sendPushToken, which receives that body
     * text. Nothing is sent without a saved login cookie for the configured host, and failures are
     * ignored.
     */
    private void sendFcmToken(String token) {
        AppCore.getStorage().putValue("firebase_id_token", token);
        String idDevice = AppCore.getStorage().getValue("firebase_id_token");
        String savedCookie = ServerApi.findSavedCookie(AppConfig.getHost(), "login");

        if ((idDevice != null) && (savedCookie != null)) {
            ServerApi.checkAvailability(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // onResponse runs on OkHttp's background thread. body().string() reads the
                    // whole body once, so the text is kept for the second request.
                    if ((response != null) && (response.isSuccessful()) && (response.body() != null)) {
                        // Получаем текст ответа
                        String bodyTextServer = response.body().string();
                        // Проверяем наличие ответа
                        if (bodyTextServer != null && bodyTextServer.length() > 1) {
                            ServerApi.sendPushToken(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {

                                }

                                @Override
                                public void onResponse(Call call, Response response) {
                                    try {
                                        if ((response != null) && (response.isSuccessful()) && (response.body() != null)) {
                                            Log.d("TOKEN", "Токен отправлен");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Closing in finally releases the connection even if the
                                        // success check throws.
                                        if (response != null) response.close();
                                    }
                                }
                            }, idDevice, savedCookie, bodyTextServer, token);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FirebaseMessaging", "Message Notification Body: " + remoteMessage.getData());
            // A data payload takes precedence, so when both payloads are present the notification
            // part is ignored.
            showDataNotification(remoteMessage);
        }

        // Check if message contains a notification payload.
        else if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // While the app is in the background, FCM shows notification-only messages itself, so
            // this branch handles them only in the foreground.
            showNotification(notification.getTitle(), notification.getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("FirebaseMessaging", "Refreshed token");
        // Before login no cookie is saved, so the token is only stored locally.
        sendFcmToken(token);
    }
}
