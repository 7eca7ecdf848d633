/*
 * Launches OverrideActivity as Android does and checks how it uses GameHelper. It checks four
 * things: nothing signs in at start, a chosen account signs in and connects the Games client, a
 * cancelled chooser fails quietly, and testGameHelper signs in first and unlocks only once signed
 * in. Results are read from GameHelper's state, from started activities, and from messages logged
 * under the OverrideActivity, GameHelper and Achievements tags.
 */
package jp.co.melvinor.palm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import jp.co.melvinor.TestApp;
import jp.co.melvinor.gamehelper.GameHelper;

@RunWith(RobolectricTestRunner.class)
public class OverrideActivityTest {
    /**
     * Class name of the system account chooser that a user sign-in starts.
     */
    private static final String CHOOSER = "android.accounts.ChooseTypeAndAccountActivity";

    /** An account already on the device is not signed in at start: no automatic sign-in. */
    @Test
    public void startSetsUpGameHelperAndSignsNobodyIn() {
        // The call's return value is discarded. It runs before launch only for its effect on the
        // device's account.
        GoogleSignIn.getSignedInAccountFromIntent(TestApp.chooseAccount("kept@example.com"));
        ActivityController<OverrideActivity> controller = TestApp.launch();
        TestApp.idle();
        OverrideActivity activity = controller.get();

        assertTrue(TestApp.logs("OverrideActivity").contains("[OAct] ctor"));
        GameHelper helper = activity.getGameHelper();
        assertFalse(helper.getApiClient().isConnected());
        assertFalse(helper.isSignedIn());
        assertFalse(helper.isConnecting());
        // No activity was started, so no chooser opened at launch.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // GameHelper lines appear only when both its debug log and MtDebug are enabled, so the
        // launch has turned both on.
        assertTrue(TestApp.logs("GameHelper").contains("GameHelper: onStart"));

        // stop() drives the activity's onStop, which reaches GameHelper.onStop.
        controller.stop();
        assertTrue(TestApp.logs("GameHelper").contains("GameHelper: onStop"));
    }

    @Test
    public void chosenAccountSignsInAndReconnectsTheGamesClient() {
        OverrideActivity activity = TestApp.launch().get();
        GameHelper helper = activity.getGameHelper();

        helper.beginUserInitiatedSignIn();
        assertTrue(helper.isConnecting());
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CHOOSER, chooser.intent.getComponent().getClassName());
        // receiveResult goes through the activity's onActivityResult, which forwards to GameHelper
        // and on to its connector.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                TestApp.chooseAccount("player@example.com"));

        assertTrue(helper.isSignedIn());
        // The Games client was not connected at launch and is connected only after this sign-in
        // succeeds.
        assertTrue(helper.getApiClient().isConnected());
        assertTrue(TestApp.logs("OverrideActivity").contains("Sign-in with Google successful!"));
    }

    @Test
    public void cancelledChooserLeavesNobodySignedInWithoutADialog() {
        OverrideActivity activity = TestApp.launch().get();
        GameHelper helper = activity.getGameHelper();

        helper.beginUserInitiatedSignIn();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        assertFalse(helper.isSignedIn());
        assertFalse(helper.isConnecting());
        assertFalse(helper.getApiClient().isConnected());
        assertTrue(TestApp.logs("OverrideActivity").contains("Sign-in with Google failed!"));
        // A cancelled chooser shows no dialog of any kind.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** testGameHelper signs in while nobody is, then unlocks through the connected client. */
    @Test
    public void testGameHelperSignsInThenUnlocksTheAchievement() {
        OverrideActivity activity = TestApp.launch().get();

        activity.testGameHelper();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CHOOSER, chooser.intent.getComponent().getClassName());
        // A second call while the chooser is still open starts nothing new.
        activity.testGameHelper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                TestApp.chooseAccount("achiever@example.com"));
        // Signing in alone unlocks nothing; only a call made while signed in does.
        assertTrue(TestApp.logs("Achievements").isEmpty());

        activity.testGameHelper();
        assertEquals(Collections.singletonList("unlocked YOUR_ACHIEVEMENT_ID"), TestApp.logs("Achievements"));
    }
}
