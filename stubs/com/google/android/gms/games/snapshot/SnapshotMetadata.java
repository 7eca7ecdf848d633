/*
 * Stand-in for Google Play Games' SnapshotMetadata: only the members that the plug-in reads.
 */
package com.google.android.gms.games.snapshot;

import android.os.Build;

public class SnapshotMetadata {
    /** No played time has been recorded. */
    public static final long PLAYED_TIME_UNKNOWN = -1;
    private final String mUniqueName;

    SnapshotMetadata(String uniqueName) {
        mUniqueName = uniqueName;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public String getDeviceName() {
        // This device, not the one that wrote the save.
        return Build.MODEL;
    }

    public long getPlayedTime() {
        return PLAYED_TIME_UNKNOWN;
    }
}
