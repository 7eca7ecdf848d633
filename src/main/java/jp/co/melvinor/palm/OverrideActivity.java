/*
 * Extends the Unity player activity to tie a GameHelper to its lifecycle and to turn permission
 * results into PermissionManager calls. The constructor turns logging on, builds a SaveGame and
 * selects CLIENT_ALL. onCreate then builds and sets up the helper, and onStart, onStop and
 * onActivityResult pass their events on to it, so onCreate must run before any of them.
 */
package jp.co.melvinor.palm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.melvinor.gamehelper.GameHelper;
import jp.co.melvinor.mtdebug.MtDebug;
import jp.co.melvinor.plugin.PermissionManager;
import jp.co.melvinor.savegame.SaveGame;

public class OverrideActivity extends UnityPlayerActivity {

    private static final String TAG = "OverrideActivity";
    private SaveGame mSaveGame;
    private GameHelper mGameHelper;
    public static final int CLIENT_NONE = 0x00;
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;
    public static final int CLIENT_SNAPSHOT = 0x08;
    /**
     * Evaluates to 0x0B (0x01 | 0x02 | 0x08); unlike HermesGoogleSignIn.CLIENT_ALL, which is 0x0F,
     * it leaves bit 0x04 clear.
     */
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_SNAPSHOT;
    // Requested clients.
    protected int mRequestedClients = CLIENT_NONE;
    // Should we automatically connect on onStart
    protected boolean mConnectOnStart = false;

    public OverrideActivity(){
        // The switch is static, so this turns logging on for the whole process, including
        // HermesGoogleSignIn's debug output.
        MtDebug.SetEnable(true);
        MtDebug.info(TAG, "[OAct] ctor");

        // UnityPlayer.currentActivity is read while this activity is still being constructed,
        // before its own onCreate has run.
        mSaveGame = new SaveGame(UnityPlayer.currentActivity, (GoogleApiClient)null);
        MtDebug.info(TAG, "SaveGame instantiate completed.");

        // for initializeGameHelper
        setRequestedClients(CLIENT_ALL);
    }

    @Override
    public void onCreate(Bundle bundle){
        // The helper is built after super.onCreate, so it exists before onStart and onStop use it.
        MtDebug.info(TAG, "[OAct] onCreate");
        super.onCreate(bundle);

        MtDebug.info(TAG, "Device API Level-"+ Build.VERSION.SDK_INT);

        // for initializeGameHelper
        initializeGameHelper();
    }

    @Override
    public void onStart(){
        // mGameHelper is used without a null check; it is set by the initializeGameHelper call in
        // onCreate.
        MtDebug.info(TAG, "[OAct] onStart");
        super.onStart();

        // for initializeGameHelper
        mGameHelper.onStart(this);
    }

    @Override
    public void onStop(){
        MtDebug.info(TAG, "[OAct] onStop");
        super.onStop();

        // for initializeGameHelper
        mGameHelper.onStop();
    }

    @Override
    public void onRestart(){
        MtDebug.info(TAG, "[OAct] onRestart");
        super.onRestart();
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Passes every request code straight to the helper and does not call
        // super.onActivityResult.
        mGameHelper.onActivityResult(request, response, data);
    }

    // for initializeGameHelper
    protected void setRequestedClients(int requestedClients) {
        // Has effect only before the first getGameHelper call, because the helper reads
        // mRequestedClients once when it is built; the constructor has already set CLIENT_ALL.
        mRequestedClients = requestedClients;
    }

    // for initializeGameHelper
    protected void setConnectOnStart(boolean connectOnStart) {
        // Like setRequestedClients, this must run before the helper is first built, or the value
        // is never passed on.
        mConnectOnStart = connectOnStart;
    }

    public GameHelper getGameHelper() {
        // Builds the helper lazily, only once; later calls return the same instance and leave its
        // settings as they are.
        if (mGameHelper == null) {
            mGameHelper = new GameHelper(this, mRequestedClients);
            mGameHelper.enableDebugLog(true);
            mGameHelper.setShowErrorDialogs(false);
            mGameHelper.setConnectOnStart(mConnectOnStart);
        }
        return mGameHelper;
    }

    protected void initializeGameHelper() {
        getGameHelper();
        GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
            @Override
            public void onSignInSucceeded() {
                MtDebug.info(TAG, "Sign-in with Google successful!");
                // After a reported sign-in success, reconnects the helper's API client if that
                // client is not connected yet.
                if (!mGameHelper.getApiClient().isConnected()) {
                    mGameHelper.reconnectClient();
                }
            }

            @Override
            public void onSignInFailed() {
                MtDebug.info(TAG, "Sign-in with Google failed!");
            }
        };
        mGameHelper.setup(listener);

        // no automatic sign-in attempts
        mGameHelper.setMaxAutoSignInAttempts(0);
    }

    protected void testGameHelper(){
        if(mGameHelper.isSignedIn()){
            if(mGameHelper.getApiClient() != null && mGameHelper.getApiClient().isConnected()) {
                MtDebug.info(TAG, "GameHelper is connected!");
                Games.Achievements.unlock(mGameHelper.getApiClient(), "YOUR_ACHIEVEMENT_ID");

            }else{
                MtDebug.info(TAG, "GameHelper is not connected!");
            }
        }
        else{
            MtDebug.info(TAG, "GameHelper is not signed in with Google!");
            // Starts a user sign-in only when none is already in progress, so repeated calls do
            // not launch a second attempt.
            if(!mGameHelper.isConnecting()){
                mGameHelper.beginUserInitiatedSignIn();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 0 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 0:
                // リクエストが中断された場合は配列が空になる
                if (permissions.length > 0) {
                    // Only the first permission is reported, together with the whole result array.
                    CallPermissionEvent(grantResults, permissions[0]);
                } else {
                    PermissionManager.permissionDenied();
                }
                break;
        }
    }

    private void CallPermissionEvent(@NonNull int[] results, @NonNull String permission) {
        // API14-22はマニフェストに宣言があればシステムによる動的処理が無いためそのまま許可とみなす
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PermissionManager.permissionGranted();
        }
        else {
            // The length check keeps an empty result array from being read; an empty array counts
            // as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                PermissionManager.permissionGranted();
            }
            else {
                // 拒否されたが再リクエスト可能な場合
                if (shouldShowRequestPermissionRationale(permission)) {
                    PermissionManager.permissionDenied();
                }
                else {
                    // ユーザが"Never Ask Again"を選択している場合はアプリの設定画面を開く
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI with this app's name opens its system settings page;
                    // permissionDenied is still reported straight after, without waiting for the
                    // user to return.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    PermissionManager.permissionDenied();
                }
            }
        }
    }
}
