/*
 * Stand-in for Google Play Games' achievements: unlock needs a connected client, as the real one
 * does, and logs the unlocked id under the tag "Achievements".
 */
package com.google.android.gms.games.achievement;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
    public void unlock(GoogleApiClient client, String id) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        // Only logs; nothing is sent to the Play Games server.
        Log.i("Achievements", "unlocked " + id);
    }
}
