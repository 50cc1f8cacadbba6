/*
 * When the Instance ID token is refreshed, asks the notifier to fetch and register a new token, or
 * does nothing if createInstance has not run yet.
 */
package com.ralnevan.android.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Receive Instance ID related events.
 */
public class IIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        GcmNotifier notifier = GcmNotifier.getInstance();
        if (null != notifier) {
            notifier.refreshRegistration();
        }
    }
}
