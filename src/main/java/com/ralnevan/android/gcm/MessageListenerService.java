/*
 * Logs the sender and the "message" field of each GCM message, then passes the whole data bundle
 * to GcmNotifier.handleReceivedMessage with this service as the context.
 */
package com.ralnevan.android.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralnevan.android.utils.Logger;

/**
 * Receive messages from GCM.
 */
public class MessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Logger.debug("MessageListenerService", "From: " + from);
        Logger.debug("MessageListenerService", "Message: " + message);
        GcmNotifier.handleReceivedMessage(this, data);
    }
}
