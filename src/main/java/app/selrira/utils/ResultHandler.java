/*
 * Passes results that arrive as Messages to a ResultListener. The Handler is created with the
 * no-argument constructor, so it binds to the Looper of the thread that builds this object. That
 * thread must therefore have a Looper.
 */
package app.selrira.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

public class ResultHandler {
    private final Handler handler;
    private final ResultListener listener;

    public interface ResultListener {
        void onResult(String json, String fromUrl);
    }

    @SuppressLint("HandlerLeak")
    public ResultHandler(ResultListener listener) {
        this.listener = listener;
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Only messages with what equal to 10 are handled. Their data Bundle is expected
                // to hold "json" and "from_url" strings, and any other message is ignored.
                if (message.what == 10) {
                    String json = message.getData().getString("json");
                    String url = message.getData().getString("from_url");
                    if (listener != null) {
                        listener.onResult(json, url);
                    }
                }
            }
        };
    }

    public Handler getHandler() {
        return handler;
    }
}
