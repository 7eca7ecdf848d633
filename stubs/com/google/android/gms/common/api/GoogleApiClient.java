/*
 * Stand-in for Play services' GoogleApiClient: only what OverrideActivity and GameHelper call. It
 * is not connected until it is reconnected.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean mConnected = false;

    public boolean isConnected() {
        return mConnected;
    }

    public void reconnect() {
        // Connects at once; the real client connects asynchronously.
        mConnected = true;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
