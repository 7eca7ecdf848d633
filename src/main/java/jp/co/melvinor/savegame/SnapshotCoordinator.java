/*
 * Routes SaveGame's snapshot opens, closes and conflict resolutions through one process-wide
 * object, so a snapshot is not reopened while its previous close is still running. Closes register
 * their task under the snapshot's unique name. Opens and resolutions pass straight to the
 * SnapshotsClient. A caller must wait on waitForClosed(name) before it opens. The registry
 * outlives any one SaveGame, so pending closes are seen across instances.
 */
package jp.co.melvinor.savegame;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.melvinor.mtdebug.MtDebug;

/**
 * SaveGameからSnapshotsClientへの唯一の窓口.
 * 完了していないクローズ(commit/discard)を名前ごとに管理し、
 * クローズ中のスナップショットを開かないよう、waitForClosed()で完了を待てるようにします。
 */
public class SnapshotCoordinator {
    static final String TAG = "SnapshotCoordinator";
    /** プロセスで1つのインスタンス */
    private static final SnapshotCoordinator sInstance = new SnapshotCoordinator();
    /** 名前ごとの、完了していないクローズ全体のタスク */
    private final Map<String, Task<List<Task<?>>>> mClosing = new HashMap<String, Task<List<Task<?>>>>();

    private SnapshotCoordinator() {
    }

    public static SnapshotCoordinator getInstance() {
        return sInstance;
    }

    /**
     * クローズ完了待ち.
     *
     * @param name スナップショット名
     * @return クローズ中でなければ完了済み、クローズ中ならその完了時に完了するタスク
     */
    public Task<Result> waitForClosed(String name) {
        Task<List<Task<?>>> closing = mClosing.get(name);
        if (null == closing) {
            // With no pending close this returns an already completed success task, so the caller
            // can chain its open at once.
            return Tasks.<Result>forResult(Status.RESULT_SUCCESS);
        }
        MtDebug.info(TAG, "waitForClosed: " + name + " is closing.");
        // The result is always RESULT_SUCCESS, even if a close failed, because the wait only marks
        // that the closes are over.
        return closing.continueWith(new Continuation<List<Task<?>>, Result>() {
            @Override
            public Result then(@NonNull Task<List<Task<?>>> task) {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotsClient client, String name, boolean createIfNotFound) {
        return client.open(name, createIfNotFound);
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        return closing(snapshot, client.commitAndClose(snapshot, change));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        return closing(snapshot, client.discardAndClose(snapshot));
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId, Snapshot snapshot) {
        return client.resolveConflict(conflictId, snapshot);
    }

    /**
     * クローズを登録する。同じ名前のクローズがすべて完了した時に、名前の登録を外す。
     *
     * @param snapshot クローズするスナップショット
     * @param closeTask クローズのタスク
     * @return closeTask
     */
    private <T> Task<T> closing(Snapshot snapshot, Task<T> closeTask) {
        // Keyed by the metadata's unique name, such as "Snapshot-1" for slot 1 in the tests, so
        // repeated closes of one slot chain together.
        final String name = snapshot.getMetadata().getUniqueName();
        Task<List<Task<?>>> previous = mClosing.get(name);
        // whenAllComplete finishes once every task has finished, failed ones included. So the new
        // entry ends only after all earlier closes of the name and this one.
        final Task<List<Task<?>>> all = (null == previous)
                ? Tasks.whenAllComplete(closeTask) : Tasks.whenAllComplete(previous, closeTask);
        mClosing.put(name, all);
        all.addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
            @Override
            public void onComplete(@NonNull Task<List<Task<?>>> task) {
                // This identity check matters when closes overlap. Close A stores all1, and close
                // B arrives before A finishes, so the map holds all2 = whenAllComplete(all1, B).
                // When all1 completes it finds all2 and leaves it, and only all2's own completion
                // removes the name.
                if (mClosing.get(name) == all) {
                    mClosing.remove(name);
                    MtDebug.info(TAG, "closed: " + name);
                }
            }
        });
        // Callers get their own close's result, not the combined task.
        return closeTask;
    }
}
