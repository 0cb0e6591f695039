/*
 * A Picasso downloader whose connections carry the stored session cookies, a Referer and the app's
 * User-Agent, so that image requests look like the app's other requests to the site.
 */
package app.selrira.utils.network;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import v2.app.selrira.AppConfig;
import v2.app.selrira.AppCore;

public class OkHttpImageDownloader extends UrlConnectionDownloader
{
    String referer;

    public OkHttpImageDownloader(Context context)
    {
        super(context);

        // The default referer is the site's surf_frame.php page under AppConfig.baseUrl. The
        // second constructor lets a caller choose another one.
        referer = AppConfig.baseUrl+"/surf_frame.php";
    }

    public OkHttpImageDownloader(Context context, String referer)
    {
        super(context);

        this.referer = referer;
    }

    @Override
    protected HttpURLConnection openConnection(Uri uri) throws IOException
    {
        final HttpURLConnection connection = super.openConnection(uri);

        // The cookie values are read from storage for every connection, so a new session takes
        // effect on the next image without rebuilding the downloader. The format matches
        // AppStorage.getCookies.
        connection.setRequestProperty("Cookie", "session="
                + AppCore.getStorage().getSessionCookie()
                + "; login="
                + AppCore.getStorage().getLogin());

        connection.setRequestProperty("Referer", referer);
        connection.setRequestProperty("User-Agent", ServerApi.getUserAgent());

        return connection;
    }
}
