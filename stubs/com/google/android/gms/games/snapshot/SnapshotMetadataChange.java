/*
 * Stand-in for Google Play Games' SnapshotMetadataChange: the stand-in's save server keeps no
 * metadata changes.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
