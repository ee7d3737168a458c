// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage.
package com.google.firebase.messaging;

/**
 * A push message; its notification part is null for a data-only message.
 */
public class RemoteMessage
{
    private final Notification mNotification;

    public RemoteMessage(Notification notification) {
        mNotification = notification;
    }

    public Notification getNotification() {
        return mNotification;
    }

    /**
     * The notification part of a message.
     */
    public static class Notification
    {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
