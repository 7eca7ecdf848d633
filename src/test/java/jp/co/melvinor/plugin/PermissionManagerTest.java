/*
 * Checks the camera permission bridge between Unity and Android. A request answered as granted, or
 * a permission already held, logs the OnPermit message under the Unity tag. A denial or an
 * interrupted request logs OnDenied. A final denial, where the system would no longer show a
 * rationale, also opens this app's details screen in Settings.
 */
package jp.co.melvinor.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import jp.co.melvinor.TestApp;
import jp.co.melvinor.palm.OverrideActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * The messages PermissionManager logs under the Unity tag for each answer.
     */
    private static final String ON_PERMIT = "AndroidPermissionBridge.OnPermit()";
    private static final String ON_DENIED = "AndroidPermissionBridge.OnDenied()";

    /**
     * The only test that calls requestPermission and hasPermission: PermissionManager keeps the
     * first activity it sees for the rest of the process.
     */
    @Test
    public void requestGrantedByTheUserOrAlreadyGrantedSendsOnPermit() {
        OverrideActivity activity = TestApp.launch().get();
        // The test SDK counts as Marshmallow or later, so runtime requests apply.
        assertTrue(PermissionManager.IsMarshmallow());
        assertFalse(PermissionManager.hasPermission(CAMERA));

        PermissionManager.requestPermission(CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        // Nothing reaches Unity until the system answers.
        assertTrue(TestApp.logs("Unity").isEmpty());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList(ON_PERMIT), TestApp.logs("Unity"));

        // Granting on the application's shadow makes the permission count as held in later checks.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.hasPermission(CAMERA));
        PermissionManager.requestPermission(CAMERA);
        // When the permission is already held, no new request is recorded: the same request object
        // is still the last one. OnPermit is sent at once.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(ON_PERMIT, ON_PERMIT), TestApp.logs("Unity"));
    }

    @Test
    public void deniedOrInterruptedSendsOnDeniedAndDeniedForGoodOpensSettings() {
        OverrideActivity activity = TestApp.launch().get();
        String[] camera = {CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // Results are fed straight to the activity with request code 0, so this test never calls
        // requestPermission.
        activity.onRequestPermissionsResult(0, camera, denied);
        assertEquals(Collections.singletonList(ON_DENIED), TestApp.logs("Unity"));
        // While a rationale can still be shown, the user may be asked again, so no screen opens.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        activity.onRequestPermissionsResult(0, camera, denied);
        assertEquals(Arrays.asList(ON_DENIED, ON_DENIED), TestApp.logs("Unity"));
        // A denial with the rationale turned off opens the application details settings for this
        // package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:jp.co.melvinor.palm", settings.getDataString());

        // Empty arrays, as an interrupted request returns, still count as a denial.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(Arrays.asList(ON_DENIED, ON_DENIED, ON_DENIED), TestApp.logs("Unity"));
    }
}
