/*
 * Wraps a HermesGoogleSignIn connector for OverrideActivity and turns the connector's callbacks
 * into GameHelperListener calls. setup() stores the listener and builds the Games GoogleApiClient,
 * which the connector never sees. Sign-in state is always read from the connector. The activity
 * forwards onStart, onStop and onActivityResult here. onStart may start a silent sign-in, up to
 * mMaxAutoSignInAttempts times over the helper's whole life, because the attempt counter is never
 * reset.
 */
package jp.co.melvinor.gamehelper;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import jp.co.melvinor.mtdebug.MtDebug;

/**
 * GameHelperクラス.
 * OverrideActivityが使う、Googleサインインと Games クライアント(GoogleApiClient)の窓口です。
 * サインイン操作は同じActivityとクライアント指定で生成したHermesGoogleSignInに任せ、
 * その結果をGameHelperListenerへ通知します。
 *
 * 下記Activityのライフサイクル、コールバックを受け取ります。
 * - onStart(), onStop()
 * - onActivityResult()
 */
public class GameHelper {
    static final String TAG = "GameHelper";
    /** サインイン成功/失敗を通知するためのコールバックインターフェース */
    public interface GameHelperListener {
        /** サインイン成功を通知をするコールバックメソッド */
        void onSignInSucceeded();
        /** サインイン失敗を通知をするコールバックメソッド */
        void onSignInFailed();
    }
    /** 自動サインインの試行回数上限の初期値 */
    static final int DEFAULT_MAX_SIGN_IN_ATTEMPTS = 3;
    /** サインイン操作を担うコネクタオブジェクト */
    private HermesGoogleSignIn mHermesGoogleSignIn;
    /** setup()で生成するGamesクライアント */
    private GoogleApiClient mGoogleApiClient = null;
    /** サインイン結果の通知先 */
    private GameHelperListener mListener = null;
    /** Activity */
    private Activity mActivity;
    /** デバッグログの出力フラグ */
    private boolean mDebugLog = false;
    /** onStart()で自動サインインするか? */
    private boolean mConnectOnStart = true;
    /** 自動サインインの試行回数上限 */
    private int mMaxAutoSignInAttempts = DEFAULT_MAX_SIGN_IN_ATTEMPTS;
    /** 自動サインインの試行回数 */
    private int mAutoSignInAttempts = 0;

    /** コネクタの結果をGameHelperListenerへ渡すリスナー */
    private final HermesGoogleSignIn.SignInListener mSignInListener = new HermesGoogleSignIn.SignInListener() {
        @Override
        public void onConnected() {
            debugLog("onConnected");
            // mListener is null until setup() runs, so a sign-in that ends before then notifies
            // nobody.
            if (null != mListener) {
                mListener.onSignInSucceeded();
            }
        }

        @Override
        public void onConnectFailuered() {
            debugLog("onConnectFailuered");
            if (null != mListener) {
                mListener.onSignInFailed();
            }
        }

        @Override
        public void onCanceld() {
            // キャンセルの前にonConnectFailueredが通知済み
            debugLog("onCanceld");
        }
    };

    /**
     * サインイン用のコネクタを生成する。
     *
     * @param activity サインインに使用するActivity
     * @param clients 利用するGooglePlayServicesを指定するビットフラグ
     */
    public GameHelper(Activity activity, int clients) {
        mActivity = activity;
        // Only the connector is built here. mGoogleApiClient stays null until setup(), so before
        // then getApiClient() returns null and reconnectClient() throws NullPointerException.
        mHermesGoogleSignIn = new HermesGoogleSignIn(activity, clients);
    }

    /** デバッグログの出力を切り替える */
    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    /** 汎用Error Dialogの出力フラグ。falseでコネクタが出力しないモードになる */
    public void setShowErrorDialogs(boolean show) {
        mHermesGoogleSignIn.setShowErrorDialogs(show);
    }

    /** onStart()で自動サインインするかを指定する */
    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    /** 自動サインインの試行回数上限を指定する */
    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    /** 通知先を設定し、Gamesクライアントを生成する */
    public void setup(GameHelperListener listener) {
        debugLog("setup");
        mListener = listener;
        // Calling setup() again replaces both the listener and the Games client.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity).build();
    }

    /** setup()で生成したGamesクライアントを取得する */
    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /** Gamesクライアントを再接続する */
    public void reconnectClient() {
        debugLog("reconnectClient");
        mGoogleApiClient.reconnect();
    }

    /** サインイン成功の確認フラグを取得する */
    public boolean isSignedIn() {
        return mHermesGoogleSignIn.isSignedIn();
    }

    /** サインイン操作中かを取得する */
    public boolean isConnecting() {
        return mHermesGoogleSignIn.isConnecting();
    }

    /** 利用者がサインイン操作を指示した場合に呼ぶ */
    public void beginUserInitiatedSignIn() {
        debugLog("beginUserInitiatedSignIn");
        mHermesGoogleSignIn.beginUserInitiatedSignIn(mSignInListener);
    }

    /** onStart(). 自動サインインが有効で試行回数が残っていればサイレントサインインする */
    public void onStart(Activity activity) {
        debugLog("onStart");
        // The activity is replaced on every start, so onStop() later hands the connector the
        // activity that started last.
        mActivity = activity;
        mHermesGoogleSignIn.onStart(activity);
        // With the default limit of 3, the first three starts each try a silent sign-in. Later
        // starts only call the connector's onStart. A limit of 0, or connectOnStart set to false,
        // turns automatic sign-in off.
        if (mConnectOnStart && mAutoSignInAttempts < mMaxAutoSignInAttempts) {
            // The count rises before the attempt, so failed or cancelled attempts use up the limit
            // too.
            mAutoSignInAttempts++;
            debugLog("onStart: auto sign-in attempt " + mAutoSignInAttempts);
            // The result comes back through mSignInListener, so the GameHelperListener hears of it
            // exactly as it does of a user sign-in.
            mHermesGoogleSignIn.signInSilently(mSignInListener);
        }
    }

    /** onStop() */
    public void onStop() {
        debugLog("onStop");
        mHermesGoogleSignIn.onStop(mActivity);
    }

    /** ActivityのonActivityResult(). サインイン結果はコネクタへ渡す */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Every result is passed on unfiltered, whatever its request code.
        mHermesGoogleSignIn.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Writes through MtDebug.trace with the prefix "GameHelper: ". Nothing appears unless both
     * this flag and MtDebug are enabled.
     */
    void debugLog(String message) {
        if (mDebugLog) {
            MtDebug.trace(TAG, "GameHelper: " + message);
        }
    }
}
