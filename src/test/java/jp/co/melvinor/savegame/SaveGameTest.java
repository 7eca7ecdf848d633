/*
 * Tests SaveGame against a signed-in HermesGoogleSignIn. It covers slot writes and reads, and
 * refusals while signed out or busy. It also covers conflicts made by a second open of the same
 * snapshot, resolving them to either copy or cancelling, and the wait for a pending close. Each
 * call returns whether the work was accepted, and results are read after idling the main looper.
 * isWaiting is false while work is in flight and true once it has finished.
 */
package jp.co.melvinor.savegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.charset.StandardCharsets;

import jp.co.melvinor.TestApp;
import jp.co.melvinor.gamehelper.HermesGoogleSignIn;

@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {
    /**
     * The status SaveGame reports when a read or write meets a conflict.
     */
    private static final int STATUS_CONFLICT = 100001;
    private static final byte[] MINE = "mine".getBytes(StandardCharsets.UTF_8);
    private static final byte[] THEIRS = "theirs".getBytes(StandardCharsets.UTF_8);
    private Activity mActivity;
    private HermesGoogleSignIn mSignIn;
    private SaveGame mSaveGame;

    /** Each test signs in with an account of its own, so that each has its own saves. */
    @Before
    public void signIn() {
        mActivity = TestApp.launch().get();
        mSignIn = new HermesGoogleSignIn(mActivity, HermesGoogleSignIn.CLIENT_ALL);
        // A null listener is accepted; the setup relies on the chooser result alone.
        mSignIn.beginUserInitiatedSignIn(null);
        IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        mSignIn.onActivityResult(chooser.requestCode, Activity.RESULT_OK,
                TestApp.chooseAccount(System.nanoTime() + "@example.com"));
        mSaveGame = new SaveGame(mActivity, mSignIn);
    }

    private void write(int slot, byte[] data) {
        // The write is accepted at once, and the work itself runs when the looper is idled.
        assertTrue(mSaveGame.writeSavedGames(slot, data));
        TestApp.idle();
        assertTrue(mSaveGame.isWaiting());
    }

    private void read(int slot) {
        assertTrue(mSaveGame.readSavedGames(slot));
        TestApp.idle();
        assertTrue(mSaveGame.isWaiting());
    }

    @Test
    public void writeSavesTheSlot() {
        assertTrue(mSaveGame.writeSavedGames(1, MINE));
        // Nothing has run yet, so SaveGame stays busy until the looper is idled.
        assertFalse(mSaveGame.isWaiting());
        TestApp.idle();
        assertTrue(mSaveGame.isWaiting());
        assertEquals(0, mSaveGame.getStatusCode());
    }

    @Test
    public void readGivesTheWrittenSlotBack() {
        write(1, MINE);
        read(1);
        assertEquals(0, mSaveGame.getStatusCode());
        assertFalse(mSaveGame.isConflict());
        assertArrayEquals(MINE, mSaveGame.getLocalVersion());
    }

    @Test
    public void missingOrEmptySlotGives26570() {
        // A slot that was never written and a slot written with zero bytes read the same way:
        // status 26570 and no data.
        read(2);
        assertEquals(26570, mSaveGame.getStatusCode());
        assertNull(mSaveGame.getLocalVersion());

        write(3, new byte[0]);
        read(3);
        assertEquals(26570, mSaveGame.getStatusCode());
        assertNull(mSaveGame.getLocalVersion());
    }

    @Test
    public void refusesWorkWhileNotSignedInOrBusy() {
        SaveGame signedOut = new SaveGame(mActivity, new HermesGoogleSignIn(mActivity, HermesGoogleSignIn.CLIENT_ALL));
        // A connector that never signed in makes SaveGame refuse with status 4.
        assertFalse(signedOut.writeSavedGames(1, MINE));
        assertEquals(4, signedOut.getStatusCode());

        assertTrue(mSaveGame.writeSavedGames(1, MINE));
        // While the write is in flight, a read is refused with status 8 and a conflict resolution
        // is refused too.
        assertFalse(mSaveGame.readSavedGames(1));
        assertEquals(8, mSaveGame.getStatusCode());
        assertFalse(mSaveGame.resolveConflict(0, false));
        TestApp.idle();
        // Once the write finishes, its own status 0 replaces the 8.
        assertEquals(0, mSaveGame.getStatusCode());
    }

    /** Another device opened slot 1 before this one wrote it, and commits late. */
    private void conflictOnSlot1() {
        // The same snapshots client acts as the other device. Slot 1 is the snapshot "Snapshot-1",
        // and opening it before the write and committing after makes the two copies conflict.
        SnapshotsClient otherDevice = mSignIn.getSnapshotsClient();
        Snapshot late = otherDevice.open("Snapshot-1", true).getResult().getData();
        write(1, MINE);
        late.getSnapshotContents().writeBytes(THEIRS);
        otherDevice.commitAndClose(late, new SnapshotMetadataChange.Builder().build());

        read(1);
        assertTrue(mSaveGame.isConflict());
        assertEquals(STATUS_CONFLICT, mSaveGame.getStatusCode());
        // The late commit comes back as the local version, and this device's write as the server
        // version.
        assertArrayEquals(THEIRS, mSaveGame.getLocalVersion());
        assertArrayEquals(MINE, mSaveGame.getServerVersion());
    }

    @Test
    public void conflictResolvedToTheLocalCopy() {
        conflictOnSlot1();
        // Passing false picks the copy shown as the local version, THEIRS.
        assertTrue(mSaveGame.resolveConflict(0, false));
        // The failed flag is set while the resolution is pending and clears once it succeeds.
        assertTrue(mSaveGame.isResolveConflictFailed());
        TestApp.idle();
        assertTrue(mSaveGame.isSuccess());
        assertFalse(mSaveGame.isResolveConflictFailed());

        read(1);
        assertFalse(mSaveGame.isConflict());
        assertArrayEquals(THEIRS, mSaveGame.getLocalVersion());
    }

    /** A third device commits late too: the choice holds through the second conflict it makes. */
    @Test
    public void conflictResolvedToTheServerCopy() {
        SnapshotsClient thirdDevice = mSignIn.getSnapshotsClient();
        // Opened before conflictOnSlot1 runs, so its commit afterwards makes a second conflict on
        // the same snapshot.
        Snapshot later = thirdDevice.open("Snapshot-1", true).getResult().getData();
        conflictOnSlot1();
        later.getSnapshotContents().writeBytes("later".getBytes(StandardCharsets.UTF_8));
        thirdDevice.commitAndClose(later, new SnapshotMetadataChange.Builder().build());

        // Passing true picks the server version, MINE. The choice is applied again to the second
        // conflict, so MINE is what reads back.
        assertTrue(mSaveGame.resolveConflict(0, true));
        TestApp.idle();
        assertTrue(mSaveGame.isSuccess());

        read(1);
        assertFalse(mSaveGame.isConflict());
        assertArrayEquals(MINE, mSaveGame.getLocalVersion());
    }

    /** A cancel leaves the conflict, which the next write meets too. */
    @Test
    public void cancelledResolutionLeavesTheConflict() {
        conflictOnSlot1();
        assertTrue(mSaveGame.cancelResolveConflict());
        TestApp.idle();
        // Cancelling ends with status 0, no conflict flag and no success.
        assertEquals(0, mSaveGame.getStatusCode());
        assertFalse(mSaveGame.isConflict());
        assertFalse(mSaveGame.isSuccess());

        write(1, MINE);
        // The conflict is still on the snapshot, so the next write reports it.
        assertTrue(mSaveGame.isConflict());
        assertEquals(STATUS_CONFLICT, mSaveGame.getStatusCode());
    }

    /** A read that follows a write at once waits for the write's close of the same slot. */
    @Test
    public void readRightAfterWriteWaitsForTheClose() {
        assertTrue(mSaveGame.writeSavedGames(1, MINE));
        // Runs main looper tasks one at a time and stops as soon as SaveGame reports done, before
        // the close has had its turn.
        while (!mSaveGame.isWaiting()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The write reports done while its close of Snapshot-1 is still registered.
        assertFalse(SnapshotCoordinator.getInstance().waitForClosed("Snapshot-1").isComplete());

        // The read's open waits on waitForClosed, so it sees the committed data.
        read(1);
        assertEquals(0, mSaveGame.getStatusCode());
        assertArrayEquals(MINE, mSaveGame.getLocalVersion());
        // By the time the read has finished, the close has completed and the name is no longer
        // registered.
        assertTrue(SnapshotCoordinator.getInstance().waitForClosed("Snapshot-1").isComplete());
    }

    @Test
    public void savedGamesScreenStartsWithRequestCode9009() {
        // The screen starts only after idling, with request code 9009, the select-snapshot action
        // and the title extra.
        mSaveGame.showSavedGamesUINew();
        TestApp.idle();
        IntentForResult screen = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(9009, screen.requestCode);
        assertEquals(SnapshotsClient.ACTION_SELECT_SNAPSHOT, screen.intent.getAction());
        assertEquals("Saved Games", screen.intent.getStringExtra("title"));
    }
}
