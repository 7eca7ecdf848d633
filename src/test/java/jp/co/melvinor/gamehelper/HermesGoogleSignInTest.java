/*
 * Tests HermesGoogleSignIn directly on a launched activity, with the test acting as the
 * connector's owner: it starts sign-ins, hands back the chooser's result and drives onStart and
 * onStop itself. mCalls records listener callbacks in order, so each test checks both which
 * callbacks came and their sequence. The cases cover user then silent sign-in, a cancelled
 * chooser, sign-out followed by a failing silent sign-in, and backgrounding during a silent
 * sign-in.
 */
package jp.co.melvinor.gamehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.melvinor.TestApp;

@RunWith(RobolectricTestRunner.class)
public class HermesGoogleSignInTest {
    private ActivityController<?> mController;
    private Activity mActivity;
    /** The connector whose listener is mListener; a Unity script reads its client at once. */
    private HermesGoogleSignIn mSignIn;
    /**
     * Callback names in arrival order, in a fresh list for each test.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private final HermesGoogleSignIn.SignInListener mListener = new HermesGoogleSignIn.SignInListener() {
        @Override
        public void onConnected() {
            // Checks that getSnapshotsClient is already set when onConnected fires. A missing
            // client shows up as a distinct entry rather than as a failed assertion inside the
            // callback.
            mCalls.add(null == mSignIn.getSnapshotsClient() ? "onConnected without a client" : "onConnected");
        }

        @Override
        public void onConnectFailuered() {
            mCalls.add("onConnectFailuered");
        }

        @Override
        public void onCanceld() {
            mCalls.add("onCanceld");
        }
    };

    @Before
    public void launch() {
        mController = TestApp.launch();
        mActivity = (Activity) mController.get();
    }

    /** The chooser's result, handed to the connector as a Unity script does. */
    private IntentForResult beginSignIn(HermesGoogleSignIn signIn) {
        // Set first, so the listener reads the connector under test whenever it fires.
        mSignIn = signIn;
        signIn.beginUserInitiatedSignIn(mListener);
        // The chooser is started synchronously, so isConnecting is already true and the started
        // intent can be taken at once.
        assertTrue(signIn.isConnecting());
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    @Test
    public void userSignInThenSilentSignInForTheSameAccount() {
        HermesGoogleSignIn signIn = new HermesGoogleSignIn(mActivity, HermesGoogleSignIn.CLIENT_ALL);
        IntentForResult chooser = beginSignIn(signIn);
        // The request code from the started chooser is passed back, as onActivityResult would
        // receive it.
        signIn.onActivityResult(chooser.requestCode, Activity.RESULT_OK, TestApp.chooseAccount("unity@example.com"));

        // onConnected arrived without idling the looper, so a chooser success is reported within
        // onActivityResult.
        assertEquals(Collections.singletonList("onConnected"), mCalls);
        assertTrue(signIn.isSignedIn());
        assertFalse(signIn.isConnecting());
        assertNotNull(signIn.getSnapshotsClient());
        // After a success, both codes read as their NO_ constants.
        assertEquals(HermesGoogleSignIn.NO_SERVICE_ERROR_CODE, signIn.getServiceErrorCode());
        assertEquals(HermesGoogleSignIn.NO_ACTIVITY_RESULT_CODE, signIn.getActivityResultCode());

        HermesGoogleSignIn silent = new HermesGoogleSignIn(mActivity, HermesGoogleSignIn.CLIENT_ALL);
        // The listener now reads the new connector, so the second entry checks that connector's
        // client.
        mSignIn = silent;
        // A separate connector signs in silently to the account the chooser left, again without
        // idling.
        silent.signInSilently(mListener);
        assertEquals(Arrays.asList("onConnected", "onConnected"), mCalls);
        assertTrue(silent.isSignedIn());
        assertNotNull(silent.getSnapshotsClient());
    }

    /** A cancel gives onConnectFailuered then onCanceld and code 12501, with no error dialog. */
    @Test
    public void cancelledSignInReportsFailureThenCancel() {
        HermesGoogleSignIn signIn = new HermesGoogleSignIn(mActivity, HermesGoogleSignIn.CLIENT_ALL);
        IntentForResult chooser = beginSignIn(signIn);
        signIn.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("onConnectFailuered", "onCanceld"), mCalls);
        assertFalse(signIn.isSignedIn());
        assertTrue(signIn.isSigneInCanceled());
        assertEquals(12501, signIn.getServiceErrorCode());
        // The result code stays NO_ACTIVITY_RESULT_CODE even though the chooser answered
        // RESULT_CANCELED.
        assertEquals(HermesGoogleSignIn.NO_ACTIVITY_RESULT_CODE, signIn.getActivityResultCode());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signOutThenSilentSignInFailsWithSignInRequired() {
        HermesGoogleSignIn signIn = new HermesGoogleSignIn(mActivity, HermesGoogleSignIn.CLIENT_ALL);
        IntentForResult chooser = beginSignIn(signIn);
        signIn.onActivityResult(chooser.requestCode, Activity.RESULT_OK, TestApp.chooseAccount("leaving@example.com"));
        // Sign-out finishes on the main looper. After idling, the listener has heard
        // onConnectFailuered and the client is gone.
        signIn.signOut();
        TestApp.idle();
        assertEquals(Arrays.asList("onConnected", "onConnectFailuered"), mCalls);
        assertFalse(signIn.isSignedIn());
        assertNull(signIn.getSnapshotsClient());

        // A silent sign-in after sign-out also needs the looper. It fails with service code 4 and
        // adds one more onConnectFailuered, with no onCanceld.
        signIn.signInSilently(mListener);
        TestApp.idle();
        assertEquals(Arrays.asList("onConnected", "onConnectFailuered", "onConnectFailuered"), mCalls);
        assertFalse(signIn.isSignedIn());
        assertEquals(4, signIn.getServiceErrorCode());
        // Neither failure shows an error dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The app goes to the background before a silent sign-in answers; the user can sign in later. */
    @Test
    public void stopDuringSilentSignInLeavesUserSignInOpen() {
        HermesGoogleSignIn signIn = new HermesGoogleSignIn(mActivity, HermesGoogleSignIn.CLIENT_ALL);
        signIn.signInSilently(mListener);
        // The controller moves the activity to stopped, and the connector is told separately
        // because the test, not the activity, owns it.
        mController.pause().stop();
        signIn.onStop(mActivity);
        // The silent sign-in's pending work runs while the activity is stopped.
        TestApp.idle();
        mController.start();
        signIn.onStart(mActivity);
        mController.resume();

        // After the restart, a user sign-in still starts the chooser and reports isConnecting, so
        // the interrupted silent attempt does not block it.
        assertNotNull(beginSignIn(signIn));
    }
}
