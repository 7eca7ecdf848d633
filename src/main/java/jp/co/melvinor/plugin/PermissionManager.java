/*
 * Lets a Unity game check and request one Android runtime permission at a time, reporting back by
 * sending OnPermit or OnDenied to a Unity object named AndroidPermissionBridge. requestPermission
 * shows the system dialog only when the permission is missing.
 */
package jp.co.melvinor.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager
{
	private static Activity _UnityActivity;
	/**
	 * The first call caches UnityPlayer.currentActivity; later calls reuse that activity even if
	 * Unity's current activity changes.
	 */
	private static Activity GetActivity() {
		if (_UnityActivity == null)
			_UnityActivity = UnityPlayer.currentActivity;
		return _UnityActivity;
	}
	/**
	 * 権限をリクエストする
	 *
	 * @param permission リクエストする権限
	 */
	public static void requestPermission(String permission)
	{
		Activity unityActivity = GetActivity();
		if (!hasPermission(permission))
		{
			// Activity.requestPermissions exists only from API 23, the level IsMarshmallow tests.
			unityActivity.requestPermissions(new String[]{permission}, 0);
		}
		else
		{
			// Already held, so Unity is told at once and no dialog appears.
			permissionGranted();
		}
	}

	/**
	 * 権限を持っているか判定する
	 *
	 * @param permission 判定する権限
	 *
	 * @return すでに権限を持っていたらtrue、権限を持っていなければfalse
	 */
	public static boolean hasPermission(String permission)
	{
		Activity unityActivity = GetActivity();
		// Any value other than PERMISSION_GRANTED counts as not held.
		int result = unityActivity.getApplicationContext().checkCallingOrSelfPermission(permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Android6.0以上かどうか
	 *
	 * @return Android6.0以上ならtrue
	 */
	public static boolean IsMarshmallow()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return true;
		}
		return false;
	}

	/**
	 * 許可されてない場合のコールバック
	 */
	public static void permissionDenied()
	{
		UnityPlayer.UnitySendMessage("AndroidPermissionBridge", "OnDenied", "");
	}

	/**
	 * 許可されている場合のコールバック
	 */
	public static void permissionGranted()
	{
		UnityPlayer.UnitySendMessage("AndroidPermissionBridge", "OnPermit", "");
	}
}
