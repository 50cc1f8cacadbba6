/*
 * Only groups two callback interfaces and holds no state itself. The client's boolean returns
 * decide whether default handling goes on after it has seen a registration or a message.
 */
package com.ralnevan.android.social.common;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * The callbacks an app gives GcmNotifier.
 */
public final class RemoteNotification
{
    /**
     * Gets the messages that arrive while an activity is in front.
     */
    public interface RemoteNotificationListener
    {
        void handleReceive(Context context, Intent intent);
    }

    /**
     * Sees registrations and messages first, taking them over by returning true, and may change a
     * notification before it is posted.
     */
    public interface RemoteNotificationClient
    {
        /**
         * Returning true means the client handles the registration itself; GcmNotifierTest shows
         * that the token is then not stored.
         */
        boolean handleRegistration(Context context, Intent intent);

        boolean handleMessage(Context context, Intent intent);

        /**
         * Called with the built Notification before it is posted, so changes to its fields, such
         * as number, appear in the posted notification.
         */
        void tweakNotification(Notification notification, Context context, Intent intent);
    }
}
