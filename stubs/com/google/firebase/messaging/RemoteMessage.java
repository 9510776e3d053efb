// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (the versions served need
// AndroidX). A push message: the sender (getFrom), a data map and an optional notification.
// Tests make one with
//   new RemoteMessage.Builder("/topics/subAndroidEn").addData("msg", "hi").addData("type", "1")
//       .setNotification(new RemoteMessage.Notification("title", "body")).build()
// (unlike the real builder, whose argument is the upstream recipient, this one takes the sender).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /** The data payload; empty when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        /** The app shows only the body, so the title is not kept. */
        public Notification(String title, String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();
        private Notification notification;

        /** @param from the sender, e.g. "/topics/subAndroidKo". */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setNotification(Notification notification) {
            this.notification = notification;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, data, notification);
        }
    }
}
