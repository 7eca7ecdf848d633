/*
 * Stand-in for Google Play Games' Snapshot: an opened save, its metadata and its contents.
 */
package com.google.android.gms.games.snapshot;

/**
 * A class here; the real Snapshot is an interface.
 */
public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    public Snapshot(String uniqueName, byte[] contents) {
        mMetadata = new SnapshotMetadata(uniqueName);
        mContents = new SnapshotContents(contents);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
