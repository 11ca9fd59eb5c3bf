/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm), which no registry
 * here serves. It registers with no push service: each register() makes a new registration id on
 * this machine. Only the members the app calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * A new registration id for the given sender ids; IOException when none is given.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("No sender id given");
        return "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
    }
}
