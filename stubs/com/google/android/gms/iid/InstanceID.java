/*
 * Stand-in for Google Play Services' InstanceID, which Maven Central does not serve. It makes the
 * token on the device instead of asking Google's servers: the sender ID and a random part.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    /**
     * Throws IOException for a missing sender ID, as the real service refuses it.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        // Ignores extras; each call gives a new token, where Play Services returns its cached one.
        return authorizedEntity + ":" + scope + ":" + UUID.randomUUID();
    }
}
