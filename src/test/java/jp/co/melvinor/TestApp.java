/*
 * Drives the app from outside in Robolectric tests: it launches OverrideActivity through its
 * launcher intent, builds the account chooser's answer, runs the main looper's queue and reads
 * logged messages by tag.
 */
package jp.co.melvinor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvinor.palm.OverrideActivity;

/** Starts the app as Android does, and plays the user's and Unity's parts in the tests. */
public final class TestApp {
    private TestApp() {
    }

    /** Android launches the app from its launcher intent, through to onResume. */
    public static ActivityController<OverrideActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.co.melvinor.palm");
        // Fails the test at once if the package's launcher entry is not OverrideActivity.
        assertEquals(OverrideActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible in order, so the activity's
        // start-up work is done when the controller returns.
        return Robolectric.buildActivity(OverrideActivity.class, intent).setup();
    }

    /** The account chooser's answer when the user picks the account. */
    public static Intent chooseAccount(String name) {
        // Carries the two AccountManager keys, with account type "com.google", which is the form a
        // successful chooser answer takes here.
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }

    /** Runs what the main thread has been handed, as Play services' listeners are. */
    public static void idle() {
        // Queued work, including Task listeners posted to the main thread, runs only here. Callers
        // idle after starting asynchronous work and before checking results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under the tag, oldest first. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        // ShadowLog keeps messages for the whole test, so the list holds everything logged under
        // the tag since the test began.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
