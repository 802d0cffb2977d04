// Stand-in for Firebase Messaging's RemoteMessage: the string extras "gcm.notification.title" and
// "gcm.notification.body" make the notification; every other string extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION = "gcm.notification.";

    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        String title = extras.getString(NOTIFICATION + "title");
        String body = extras.getString(NOTIFICATION + "body");
        notification = title == null && body == null ? null : new Notification(title, body);
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            // Drops only gcm.notification. keys; Firebase also keeps its other reserved gcm. and
            // google. keys out.
            if (value != null && !key.startsWith(NOTIFICATION))
                data.put(key, value);
        }
    }

    /** The notification payload, or null when the message has neither title nor body. */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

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
}
