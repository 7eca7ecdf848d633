/*
 * Runs the app under Robolectric and acts as both a Unity script and the user, in one pass. It
 * answers a camera permission request as granted, signs in through the account chooser, and
 * unlocks an achievement. A fresh connector then signs in silently, writes slot 1 and reads it
 * back. Each step prints its result instead of asserting, so the run shows the whole path from the
 * launcher intent to the saved data.
 */
package jp.co.melvinor.palm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import jp.co.melvinor.TestApp;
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

    @Test
    public void run() {
        OverrideActivity activity = TestApp.launch().get();
        print("launched from the launcher intent", activity.getComponentName().getClassName());

        // A Unity script asks for the camera; the system asks the user, who allows it.
        PermissionManager.requestPermission(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The system dialog is answered by calling the activity's result callback with the
        // recorded request's code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        print("permission answer sent to Unity", TestApp.logs("Unity"));

        // Sign in through the activity's GameHelper; the user picks an account in the chooser.
        activity.getGameHelper().beginUserInitiatedSignIn();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        print("chooser opened", chooser.getComponent().getClassName());
        // The chooser's result goes back through the activity, so the account reaches GameHelper
        // by the same route a real result takes.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, TestApp.chooseAccount("player@example.com"));
        print("signed in", activity.getGameHelper().isSignedIn());
        print("Games client connected", activity.getGameHelper().getApiClient().isConnected());

        // Called after the sign-in, so it unlocks instead of opening the chooser again.
        activity.testGameHelper();
        print("achievement", TestApp.logs("Achievements"));

        // A Unity script signs in silently with the account now on the device, and saves.
        HermesGoogleSignIn signIn = new HermesGoogleSignIn(activity, HermesGoogleSignIn.CLIENT_ALL);
        // A null listener is passed and the outcome is read from isSignedIn. The account left by
        // the earlier chooser is what the silent sign-in uses.
        signIn.signInSilently(null);
        print("silent sign-in", signIn.isSignedIn());
        SaveGame saveGame = new SaveGame(activity, signIn);
        saveGame.writeSavedGames(1, "level=3;gold=120".getBytes(StandardCharsets.UTF_8));
        // Snapshot work finishes on the main looper, so the status is set only after idling.
        TestApp.idle();
        print("write slot 1, status", saveGame.getStatusCode());
        saveGame.readSavedGames(1);
        TestApp.idle();
        print("read slot 1, status", saveGame.getStatusCode());
        print("read slot 1, data", new String(saveGame.getLocalVersion(), StandardCharsets.UTF_8));
    }
}
