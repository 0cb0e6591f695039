/*
 * Stand-in for Google's push messaging (com.google.firebase.messaging), which needs Google's
 * servers and Play services: a push message with its data map and, optionally, a notification.
 * It is read from the extras of the intent that delivers it ("notification_title" and
 * "notification_body" make the notification; every other string extra is data).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    static final String TITLE = "notification_title";
    static final String BODY = "notification_body";

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(TITLE) && !key.equals(BODY)) {
                data.put(key, (String) value);
            }
        }
        if (extras.containsKey(TITLE) || extras.containsKey(BODY)) {
            notification = new Notification(extras.getString(TITLE), extras.getString(BODY));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
