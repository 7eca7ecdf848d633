package jp.co.melvinor.palm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import jp.co.melvinor.gamehelper.HermesGoogleSignIn;
import jp.co.melvinor.plugin.PermissionManager;
import jp.co.melvinor.savegame.SaveGame;

/**
 * The example: Android (Robolectric) launches the app, and this class does what a Unity script and
 * the user would, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static void print(String what, Object result) {
        System.out.println("[example] " + what + ": " + result);
    }

    /** The last message that the plug-in sent to Unity. */
    private static String lastUnityMessage() {
        return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.co.melvinor.palm");
        OverrideActivity activity = Robolectric.buildActivity(OverrideActivity.class, launcher).setup().get();
        print("launched", launcher.getComponent().getClassName());

        // A Unity script asks for the camera; the system asks the user, who allows it.
        PermissionManager.requestPermission(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        print("permission answer sent to Unity", lastUnityMessage());

        // Sign in through the activity's GameHelper; the user picks an account in the chooser.
        activity.getGameHelper().beginUserInitiatedSignIn();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        print("chooser opened", chooser.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        print("signed in", activity.getGameHelper().isSignedIn());
        print("Games client connected", activity.getGameHelper().getApiClient().isConnected());

        activity.testGameHelper();
        print("achievement", ShadowLog.getLogsForTag("Achievements").get(0).msg);

        // A Unity script signs in silently with the account now on the device, and saves.
        HermesGoogleSignIn signIn = new HermesGoogleSignIn(activity, HermesGoogleSignIn.CLIENT_ALL);
        signIn.signInSilently(null);
        print("silent sign-in", signIn.isSignedIn());
        SaveGame saveGame = new SaveGame(activity, signIn);
        saveGame.writeSavedGames(1, "level=3;gold=120".getBytes(StandardCharsets.UTF_8));
        idle();
        print("write slot 1, status", saveGame.getStatusCode());
        saveGame.readSavedGames(1);
        idle();
        print("read slot 1, status", saveGame.getStatusCode());
        print("read slot 1, data", new String(saveGame.getLocalVersion(), StandardCharsets.UTF_8));
    }
}
