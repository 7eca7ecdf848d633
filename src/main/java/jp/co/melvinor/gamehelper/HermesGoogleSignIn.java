package jp.co.melvinor.gamehelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.co.melvinor.mtdebug.MtDebug;

/**
 * HermesGoogleSignInクラス.
 * Google Acconut Signin機能をコネクタオブジェクトとして独立させたクラスです。
 * 下記以外のGooglePlay機能について、本クラスは関知しません。
 * - GOOGLE_SIGNIN
 *
 * 基本的に、サインイン操作のみを担います。
 *
 * 下記Activityのライフサイクル、コールバックを処理して、シーケンスを制御します。
 * - onStart(), onStop()
 * - onResume(), onPause()
 * - onActivityResult()
 */
public class HermesGoogleSignIn {
    /**
     * Used as the log tag; the log helpers below also put the class name at the start of each
     * message.
     */
    static final String TAG = "HermesGoogleSignIn ";
    /** Acconut Signin 成功/キャンセルを指定するためのコールバックインターフェース */
    public interface SignInListener {
        /** Signin成功を通知をするコールバックメソッド */
        void onConnected();
        /** Signin失敗を通知をするコールバックメソッド */
        void onConnectFailuered();
        /** サインインキャンセルを通知をするコールバックメソッド */
        void onCanceld();
    }
    /** キャンセルイベントフラグ */
    boolean mSignInCancelled = false;
    /** Sign in失敗フラグ */
    boolean mSignInFailed = false;
    /** onStop済みフラグ */
    boolean mOnStopped = true;
    /**　サインイン完了後に得た、GoogleSignInAccountオブジェクト */
    private GoogleSignInAccount mSignedInAccount = null;
    /** GoogleDriveセーブに必要なSnapshotsClientオブジェクト */
    private SnapshotsClient mSnapshotsClient = null;
    /** サインイン成功フラグ */
    private boolean mSignInSuccess = false;
    /** コネクタオブジェクトとして使用するGooglePlayServicesのGoogleSignInClientオブジェクト */
    private GoogleSignInClient mGoogleSignInClient;
    /** ActivityResultで失敗結果を受け取ったResultCode */
    private int mActivityResultCode = NO_ACTIVITY_RESULT_CODE;
    /** ServiceErrorで失敗したErrorCode */
    private int mServiceErrorCode = NO_SERVICE_ERROR_CODE;
    /** コネクタの接続・切断機能のフラグ */
    private boolean mConnecting = false;
    /** Activityリクエストコード：SignIn用 */
    private static final int RC_SIGN_IN = 9003;
    /** 利用するGooglePlayServicesクライアント: なし */
    public static final int CLIENT_NONE = 0x00;
    /** 利用するGooglePlayServicesクライアント: Games client */
    public static final int CLIENT_GAMES = 0x01;
    /** 利用するGooglePlayServicesクライアント: App state client */
    public static final int CLIENT_APPSTATE = 0x04;
    /** 利用するGooglePlayServicesクライアント: Save Snapshot (Google Drive) client */
    public static final int CLIENT_SNAPSHOT = 0x08;
    /** 利用するGooglePlayServicesクライアント: All */
    public static final int CLIENT_ALL = 0x0F;
    /** 利用するGooglePlayServicesクライアント: Google+(ただし未サポート) */
    public static final int CLIENT_PLUS = 0x02;
    /** 利用するGooglePlayServicesクライアントのビットフラグ */
    int mRequestedClients = CLIENT_NONE;
    /** Google Service Error code初期値 */
    public final static int NO_SERVICE_ERROR_CODE = -100;
    /** Google Activity Result code初期値 */
    public final static int NO_ACTIVITY_RESULT_CODE = -100;
    /**
     * Defaults to true. handleException shows a dialog only when this flag and its own
     * showErrorDialog argument are both true, so silent sign-in failures never show one.
     */
    boolean mShowErrorDialogs = true;
    /** Google Activity */
    Activity mActivity;
    /** Application Context */
    Context mAppContext;
    /** OAuth Success or Cancel Callback interface */
    SignInListener mSignInListener = null;

    /**
     * GoogleSignInClientの事前オプション設定を実施する。
     *
     * @param activity サインインに使用するActivity
     * @param clients 利用するGooglePlayServicesを指定するビットフラグ
     */
    public HermesGoogleSignIn(Activity activity, int clients) {
        // The constructor builds the sign-in client from this activity straight away, so it must
        // not be null.
        mActivity = activity;
        mAppContext = mActivity.getApplicationContext();
        mRequestedClients = clients;
        // Create the client used to sign in to Google services.
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        /** ゲームタイトルのaddScopeをリクエストする */
        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            // Scopes are added for each requested bit on top of DEFAULT_GAMES_SIGN_IN.
            // CLIENT_APPSTATE (0x04) and CLIENT_PLUS (0x02) add no scope. For example, clients =
            // 0x09 requests both the games scope and the app-data scope.
            gsoBuilder.requestScopes(
                    new Scope(Scopes.GAMES));
        }
        /** ゲームタイトルのaddApiをリクエストする（Appデータへのアクセス許可） */
        if ((mRequestedClients & CLIENT_SNAPSHOT) != 0) {
            // The app-data scope is requested only when the CLIENT_SNAPSHOT bit (0x08) is set.
            gsoBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        }
        /** GPGSへのログイン処理のコネクタオブジェクト生成 */
        mGoogleSignInClient =  GoogleSignIn.getClient(mActivity, gsoBuilder.build());
    }

    // Access state
    /** サインイン成功の確認フラグを取得する。サインイン後に利用する */
    public boolean isSignedIn() {
        return mSignInSuccess;
    }

    /** サインインキャンセルの確認フラグを取得する。*/
    public boolean isSigneInCanceled() {
        return mSignInCancelled;
    }

    /** GoogleサインインのコネクタのConnectingの確認フラグを取得する。 */
    public boolean isConnecting() {
        return mConnecting;
    }

    /** 汎用Error Dialogの出力フラグ。fals指定で出力しないモードになる */
    public void setShowErrorDialogs(boolean show) {
        mShowErrorDialogs = show;
    }

    /** onStart() */
    public void onStart(Activity activity) {
        debugLog("onStart");
        // The activity is restored here after onStop cleared it. Every sign-in path and the error
        // dialog use mActivity, so they must run between onStart and onStop.
        mActivity = activity;
        mAppContext = mActivity.getApplicationContext();
    }

    /** onStop() */
    public void onStop(Activity activity) {
        debugLog("onStop");
        // The application context is kept, but mActivity stays null until the next onStart.
        mActivity = null;
        mOnStopped = true;
        // Play services drops a silent sign-in's activity-scoped listener at stop, so no result
        // would end the attempt; a user-initiated sign-in still gets its result in onActivityResult.
        mConnecting = false;
    }

    /** onResume() */
    public void onResume(Activity activity) {
        debugLog("onResume");
    }

    /** onPause() */
    public void onPause(Activity activity) {
        debugLog("onPause");
    }

    /** SnapshotsClientオブジェクトを取得する */
    public SnapshotsClient getSnapshotsClient() {
        return mSnapshotsClient;
    }

    public void signOut() {
        debugLog("Disconnecting client.");
        // The completion listener is tied to mActivity, so Play services drops it if that activity
        // stops before sign-out finishes.
        mGoogleSignInClient.signOut().addOnCompleteListener(
                mActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            debugLog("signOut(): success");
                        } else {
                            debugLog("signOut() failed!" + task.getException());
                        }
                        // This runs on both success and failure, so the listener also receives
                        // onConnectFailuered after a sign-out. mSignedInAccount is left as it was.
                        onDisconnected();
                    }
                });
    }

    /** ActivityのonActivityResult() */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        debugLog("onActivityResult: req=" + String.valueOf(requestCode) +
                ", resp=" + GameHelperUtils.activityResponseCodeToString(responseCode));
        // Only RC_SIGN_IN results are handled; any other request code is ignored.
        switch(requestCode) {
            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    onConnected(task.getResult(ApiException.class));
                } catch (ApiException apiException) {
                    // The order matters to the listener. onConnectFailuered fires before
                    // handleException records the service error code, then the dialog may show
                    // for a failure other than a cancel, and on a cancel onCanceld fires last. A
                    // cancel therefore delivers both callbacks.
                    onDisconnected();
                    handleException(apiException, responseCode != Activity.RESULT_CANCELED);
                    if (responseCode == Activity.RESULT_CANCELED) {
                        mSignInCancelled = true;
                        if (null != mSignInListener) {
                            mSignInListener.onCanceld();
                        }
                        // A cancel leaves no result code recorded. Any other failing response code
                        // is kept for getActivityResultCode().
                        mActivityResultCode = NO_ACTIVITY_RESULT_CODE;
                    } else {
                        mActivityResultCode = responseCode;
                    }
                }
                break;
        }
    }

    // Called when we are connected to the Google APIs
    /**
     * APIに対してコネクタが接続された場合に呼ばれるコールバックメソッド
     * - サインイン成功フラグを設定する
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        debugLog("onConnected(): connected to Google APIs");
        mSignInSuccess = true;
        mSignInFailed = false;
        mOnStopped = false;
        mConnecting = false;
        mActivityResultCode = NO_ACTIVITY_RESULT_CODE;
        mServiceErrorCode = NO_SERVICE_ERROR_CODE;

        // This is a reference comparison. When the same account object comes back, the client is
        // not rebuilt and mSnapshotsClient keeps its current value.
        if (mSignedInAccount != googleSignInAccount) {
            mSignedInAccount = googleSignInAccount;
            // This call needs a non-null mActivity, so sign-in must complete between onStart and
            // onStop.
            mSnapshotsClient = Games.getSnapshotsClient(mActivity, googleSignInAccount);
            if (mSnapshotsClient == null) {
                logError("onConnected(): mSnapshotsClient == null");
            }
        }
        if (null != mSignInListener) {
            // The listener runs after mSnapshotsClient is built, so getSnapshotsClient() called
            // from inside onConnected returns this account's client.
            mSignInListener.onConnected();
        }
    }

    // Called when we are disconnected from the Google APIs
    private void onDisconnected() {
        // Clears the client and the success flag, but keeps mSignedInAccount and the error codes
        // so they can be read afterwards.
        mSnapshotsClient = null;
        mSignInSuccess = false;
        mConnecting = false;
        if (null != mSignInListener) {
            mSignInListener.onConnectFailuered();
        }
    }

    /** 利用者がサインイン操作を指示した場合に呼ばれるメソッド */
    public void beginUserInitiatedSignIn(SignInListener listener) {
        debugLog("beginUserInitiatedSignIn: resetting attempt count.");
        // mConnecting stays true until onConnected, onDisconnected or onStop runs, so a further
        // call made before the sign-in screen covers the activity is ignored.
        if (isConnecting()) {
            debugLog("beginUserInitiatedSignIn: isConnecing() = true.");
            return;
        }
        // 二重の操作を阻止しておく
        mSignInCancelled = false;
        mConnecting = true;
        mSignInFailed = false;
        mSignInListener = listener;
        if (isSignedIn()) {
            debugLog("beginUserInitiatedSignIn: isSignedIn() = true.");
            onConnected(mSignedInAccount);
        } else {
            mSignInSuccess = false;
            // OAuthのためのユーザ操作ダイアログを出し、Signinを実行する
            Intent intent = mGoogleSignInClient.getSignInIntent();
            // With no intent there is no result to wait for, so the attempt ends here and the
            // listener gets onConnectFailuered.
            if (null == intent) {
                // 失敗時
                debugLog("beginUserInitiatedSignIn: getSignInIntent() = null");
                this.onDisconnected();
                return;
            }
            // The result comes back through onActivityResult with RC_SIGN_IN, so the host activity
            // must forward its results there.
            mActivity.startActivityForResult(intent, RC_SIGN_IN);
        }
    }

    /** サイレントモード対応のサインイン処理を行う。 */
    public void signInSilently(SignInListener listener) {
        // This path does not check isConnecting(). Each call replaces mSignInListener and starts a
        // new silent attempt.
        debugLog("signInSilently: resetting attempt count.");
        // 二重の操作を阻止しておく
        mSignInCancelled = false;
        mSignInSuccess = false;
        mConnecting = true;
        mSignInFailed = false;
        mSignInListener = listener;
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // A cached sign-in can complete the task immediately. In that case onConnected runs
        // synchronously, before this method returns.
        if (task.isSuccessful()) {
            debugLog("signInSilently(): already signIn");
            onConnected(task.getResult());
        } else {
            task.addOnCompleteListener(mActivity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            try {
                                GoogleSignInAccount googleSignInAccount =
                                        task.getResult(ApiException.class);
                                debugLog("signInSilently(): success");
                                onConnected(googleSignInAccount);
                            } catch (ApiException apiException) {
                                debugLog("signInSilently(): failure" + apiException);
                                // Silent failures never show a dialog. The error code is recorded
                                // before onConnectFailuered fires, so the listener can read
                                // getServiceErrorCode().
                                handleException(apiException, false);
                                onDisconnected();
                            }
                        }
                    });
        }
    }


    // Handle a signin failure.
    private void handleException(Exception e, boolean showErrorDialog) {
        if (e instanceof ApiException) {
            // Only ApiException carries a status code. Other exceptions leave mServiceErrorCode
            // unchanged but still mark the attempt as failed.
            mServiceErrorCode = ((ApiException)e).getStatusCode();
            debugLog("handleException: mServiceErrorCode=" + GameHelperUtils.errorCodeToString(mServiceErrorCode));
        }
        String message = e.getLocalizedMessage();
        debugLog("handleException: message=" + message);
        mSignInFailed = true;
        if (mShowErrorDialogs && showErrorDialog) {
            (new AlertDialog.Builder(mActivity)).setMessage(message)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }

    void debugLog(String message) {
        MtDebug.trace(TAG, "HermesGoogleSignIn: " + message);
    }

    void logWarn(String message) {
        MtDebug.warning(TAG,"!!! HermesGoogleSignIn WARNING: " + message);
    }

    void logError(String message) {
        MtDebug.error(TAG,"*** HermesGoogleSignIn ERROR: " + message);
    }

    /**
     * Returns the same flag as isSignedIn(); no separate connection state is kept.
     */
    public boolean isConnected() {
        return isSignedIn();
    }

    public int getServiceErrorCode() {
        return mServiceErrorCode;
    }

    public int getActivityResultCode() {
        return mActivityResultCode;
    }
}
