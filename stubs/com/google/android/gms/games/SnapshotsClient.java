/*
 * Stand-in for Google Play Games' SnapshotsClient: the save server is an in-memory store, one per
 * account. Each opened Snapshot remembers the revision it was opened at; a commit of a snapshot
 * opened before the last commit of its name is kept beside the stored version as a conflict. The
 * next open of that name reports the oldest such conflict until it is resolved, then the next one.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SnapshotsClient {
    /** Status codes of the save server. */
    static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 26576;
    /** Action of the saved-games screen's Intent. */
    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";

    /** The saves of each account, by name. */
    private static final Map<String, Map<String, Slot>> sServer = new HashMap<String, Map<String, Slot>>();

    /** One named save on the server. */
    private static final class Slot {
        int mRevision = 0;
        byte[] mContents = new byte[0];
        /** The late commits kept beside the stored version by conflict id, oldest first. */
        final Map<String, byte[]> mConflicts = new LinkedHashMap<String, byte[]>();
        /** Each opened snapshot with the revision it was opened at. */
        final Map<Snapshot, Integer> mOpened = new HashMap<Snapshot, Integer>();

        Snapshot open(String name, byte[] contents) {
            Snapshot snapshot = new Snapshot(name, contents);
            mOpened.put(snapshot, mRevision);
            return snapshot;
        }
    }

    private final Map<String, Slot> mSlots;

    SnapshotsClient(String accountName) {
        if (!sServer.containsKey(accountName)) {
            sServer.put(accountName, new HashMap<String, Slot>());
        }
        mSlots = sServer.get(accountName);
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        Slot slot = mSlots.get(name);
        if (null == slot) {
            if (!createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
            }
            slot = new Slot();
            mSlots.put(name, slot);
        }
        Snapshot stored = slot.open(name, slot.mContents);
        if (slot.mConflicts.isEmpty()) {
            return Tasks.forResult(new DataOrConflict<Snapshot>(stored, null));
        }
        Map.Entry<String, byte[]> oldest = slot.mConflicts.entrySet().iterator().next();
        SnapshotConflict conflict = new SnapshotConflict(stored, slot.open(name, oldest.getValue()), oldest.getKey());
        return Tasks.forResult(new DataOrConflict<Snapshot>(null, conflict));
    }

    /**
     * The metadata change is ignored here; the real client applies it to the stored save's
     * metadata.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        Slot slot = mSlots.get(snapshot.getMetadata().getUniqueName());
        Integer openedAt = slot.mOpened.remove(snapshot);
        byte[] contents = contentsOf(snapshot);
        if (Integer.valueOf(slot.mRevision).equals(openedAt)) {
            slot.mRevision++;
            slot.mContents = contents;
        } else {
            slot.mConflicts.put(UUID.randomUUID().toString(), contents);
        }
        return Tasks.forResult(snapshot.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        mSlots.get(snapshot.getMetadata().getUniqueName()).mOpened.remove(snapshot);
        return Tasks.forResult(null);
    }

    /**
     * Stores the snapshot's contents as the next revision, ends the conflict and opens the result,
     * which is the next conflict of that name if there is one.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        for (Map.Entry<String, Slot> entry : mSlots.entrySet()) {
            Slot slot = entry.getValue();
            if (slot.mConflicts.containsKey(conflictId)) {
                slot.mOpened.remove(snapshot);
                slot.mContents = contentsOf(snapshot);
                slot.mRevision++;
                slot.mConflicts.remove(conflictId);
                return open(entry.getKey(), false);
            }
        }
        return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_CONFLICT_MISSING)));
    }

    /** The in-memory contents are always there to read. */
    private static byte[] contentsOf(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The saved-games screen's Intent, carrying its title and its three options. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
            int maxSnapshots) {
        // No saved-games screen is shown unless some activity handles this action, while the real
        // Intent opens the Play Games screen.
        return Tasks.forResult(new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    public static class DataOrConflict<T> {
        private final T mData;
        private final SnapshotConflict mConflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            mData = data;
            mConflict = conflict;
        }

        public boolean isConflict() {
            return null != mConflict;
        }

        public T getData() {
            return mData;
        }

        public SnapshotConflict getConflict() {
            return mConflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot mSnapshot;
        private final Snapshot mConflictingSnapshot;
        private final String mConflictId;

        SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            mSnapshot = snapshot;
            mConflictingSnapshot = conflictingSnapshot;
            mConflictId = conflictId;
        }

        /** The version stored on the server. */
        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        /** The late commit that met the stored version. */
        public Snapshot getConflictingSnapshot() {
            return mConflictingSnapshot;
        }

        public String getConflictId() {
            return mConflictId;
        }
    }
}
