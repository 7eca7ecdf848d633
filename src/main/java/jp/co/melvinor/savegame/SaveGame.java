/*
 * Wraps Google Play Games snapshots as numbered save slots for one activity, running reads, writes
 * and conflict resolution as asynchronous Tasks. Reads, writes and resolves first pass
 * isCurrentlyEnableSavedGames, which requires sign-in and the waiting state. They then set a busy
 * mState, start a Task chain and return true at once, and their callbacks later write the outcome
 * into shared fields and put mState back to STATE_WAITING. Callers poll isWaiting, then read
 * getStatusCode, isConflict, getLocalVersion, getServerVersion, isSuccess and
 * isResolveConflictFailed. Slots are opened through SnapshotCoordinator by waitForClosedAndOpen,
 * and a detected conflict keeps both snapshots open in fields until resolveConflict or
 * cancelResolveConflict closes them. A set of AlertDialog helpers posts dialogs to the UI thread
 * and records the user's choice in flag fields.
 */
package jp.co.melvinor.savegame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.SnapshotsClient.SnapshotConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.melvinor.gamehelper.HermesGoogleSignIn;
import jp.co.melvinor.mtdebug.MtDebug;

/**
 * All operations share the same result fields, so the outcome of one call is overwritten by the
 * next; results must be read before another operation is started.
 */
public class SaveGame {
    public static final String TAG = "SaveGame";
    /**
     * Status reported by getStatusCode when a read or write opens a slot that is in conflict.
     */
    private static final int STATUS_CODE_SNAPSHOT_CONFLICT = 100001;
    /**
     * Request code that showSavedGamesUINew passes to startActivityForResult, so the activity can
     * recognise the picker's result in its own onActivityResult.
     */
    private static final int RC_SAVED_GAMES = 9009;

    /**
     * Passed by resolveConflict as the starting pRetryCount of resolveConflictInside, which lowers
     * it by one on each repeated conflict.
     */
    private static final int MAX_RESOLVE_COUNT = 3;

    /**
     * Values of mState. Only STATE_WAITING lets isCurrentlyEnableSavedGames accept a new read,
     * write, resolve or cancel; the other values mark which operation is in flight.
     */
    private static final int STATE_WAITING = 0;
    private static final int STATE_LOADING_STATE = 1;
    private static final int STATE_UPDATING_STATE = 3;
    private static final int STATE_RESOLVING_STATE = 4;
    private static final int STATE_CANCEL_RESOLVE_STATE = 5;

    private boolean DEBUG = false;
    /** 標準ダイアログを使用するか? */
    private boolean USE_SYSTEM_DEFAULT_UI = true;

    /** 更新中メッセージ */
    private String mMessageUpdating = "Now update...";
    /** コミット中メッセージ */
    private String mMessageCommitting = "Now committing...";
    /** ロード中メッセージ */
    private String mMessageLoading = "Now Loading...";
    /** 状態 */
    private int mState;

    /** HermesGoogleSignIn */
    private HermesGoogleSignIn mHermesGoogleSignIn;

    /** ステータスコード */
    private int mStatusCode;
    /** コンフリクト検出 */
    private boolean mIsConflict;
    /** リモートセーブデータ */
    private Snapshot mServerSnapshot;
    /** ローカルセーブデータ */
    private Snapshot mLocalSnapshot;
    /** ローカルセーブデータ */
    private ByteBuffer mLocalData;
    /** リモートセーブデータ */
    private ByteBuffer mServerData;

    /** コンフリクトID */
    private String mConflictID;

    /** サーバーファイルで上書き */
    private boolean mUseServerVersion;

    /** resolveConflict成功フラグ */
    private boolean mIsSuccess;
    /** コンフリクト解決失敗フラグ */
    private boolean mIsResolveConflictFailed;

    /** snapshotで使用可能なデータサイズを要求か? */
    private boolean mRequestMaxDataSize;
    /** snapshotで使用可能なデータサイズ */
    private int mMaxDataSize;

    /** 呼び出し元 */
    private Activity mActivity;

    /** 確認ダイアログ用 */
    private boolean mIsDissmissedConfirmDialog;
    /**
     * Set when the confirm dialog is dismissed with back rather than with a button; the dismissed
     * flag is set along with it.
     */
    private boolean mIsCanceledConfirmDialog;
    /**
     * True only after the OK button; the Cancel button and back both leave it false.
     */
    private boolean mConfirmedResult;

    /**
     * Becomes true once the info dialog is closed by its button or by back.
     */
    private boolean mIsDissmissedInfoDialog;

    /**
     * Select dialog results: the dismissed flag and the tapped index, where -1 means nothing was
     * chosen or the dialog was cancelled.
     */
    private boolean mIsDissmissedSelectDialog;
    private int mSelectedNum;

    /**
     * ListView dialog results: the dismissed flag and the clicked row position, -1 before any
     * click or after cancel.
     */
    private boolean mIsDissmissedListViewDialog;
    private int mListViewSelectedNum;

    /**
     * Cancelable select dialog results: the dismissed flag, the tapped item index (-1 until
     * tapped) and the button that closed it, 0 for OK, 1 for Cancel and -1 when closed with back.
     */
    private boolean mIsDissmissedSelectCancelableDialog;
    private int mSelectCancelableSelectedNum;
    private int mSelectCancelableSelectedButton;

    /** ダイアログ用title */
    private String mUITitle;
    /** ダイアログ用message */
    private String mUIMessage;
    /** ダイアログ用OKボタン */
    private String mUIOk;
    /** ダイアログ用Cancelボタン */
    private String mUICancel;
    /** ダイアログ用itemデータ */
    private String[] mUIItems;
    /** ダイアログ用subitemデータ(ListViewのみで使用) */
    private String[] mUISubItems;

    public SaveGame(Activity activity, GoogleApiClient client)
    {

    }
    
    /**
     * コンストラクタセーブデータ書き込み用クラス
     * 
     * @param activity
     * @param hermesGoogleSignIn
     */
    public SaveGame(Activity activity, HermesGoogleSignIn hermesGoogleSignIn) {
        // Starts idle with no conflict. mMaxDataSize stays -1 until getMaxDataSize runs, and
        // mStatusCode keeps Java's default 0, which is CommonStatusCodes.SUCCESS.
        mHermesGoogleSignIn = hermesGoogleSignIn;
        mActivity = activity;
        mState = STATE_WAITING;
        mIsConflict = false;
        mIsSuccess = false;
        mIsResolveConflictFailed = false;

        mUseServerVersion = false;

        mRequestMaxDataSize = false;
        mMaxDataSize = -1;
    }

    /**
     * コンフリクト検出結果.
     *
     * readSavedGamesまたはwriteSavedGames実行後に呼ぶ
     *
     * @return read or write指定でコンフリクト検出時にtrueを返す。
     */
    public boolean isConflict() {
        // Cleared by clean() when a read or write starts and set by saveConflictData; resolve and
        // cancel also clear it through clean(), so it is meaningful only right after the read or
        // write that found the conflict.
        return mIsConflict;
    }

    /**
     * resolveConflict成功結果
     * 
     * @return 
     */
    public boolean isSuccess() {
        // Set false when resolveConflict starts and true only when resolveConflictInside gets a
        // result without a further conflict.
        return mIsSuccess;
    }

    /**
     * resolveConflict失敗結果
     * 
     * @return 
     */
    public boolean isResolveConflictFailed() {
        return mIsResolveConflictFailed;
    }

    /**
     * 
     *
     * @return read,write指定時の成否を返す。
     */
    public int getStatusCode() {
        // Holds the last value written by any callback: SUCCESS, STATUS_CODE_SNAPSHOT_CONFLICT,
        // 26570, 26572, 26573, SIGN_IN_REQUIRED, INTERNAL_ERROR, or an ApiException's code through
        // handleException. A refused call sets it at once; for an accepted call it settles no
        // earlier than isWaiting turning true again.
        return mStatusCode;
    }

    /**
     * ステータスコードセット
     *
     * @param pStatusCode ステータスコード
     */
    private void setStatusCode(int pStatusCode) {
        mStatusCode = pStatusCode;
    }

    /**
     * サーバーファイルで上書きするか?
     *
     * コンフリクト発生後の処理で使う
     *
     * @param pUseServerVersion
     *            サーバーファイルを使用するならtrue
     */
    public void setUseServerVersion(boolean pUseServerVersion) {
        // saveConflictData resets this to false for every captured conflict and resolveConflict
        // overwrites it from its argument, so a value set here before resolveConflict does not
        // survive; it takes effect only when resolveConflictInside is called directly.
        mUseServerVersion = pUseServerVersion;
    }

    /**
     * 状態取得
     *
     * @return 
     */
    private int getState() {
        return mState;
    }

    /**
     * 状態セット
     *
     * @param pState 状態
     */
    private void setState(int pState) {
        mState = pState;
    }

    /**
     * ローカルセーブデータバイト配列取得.
     *
     * readSavedGames,writeSavedGames実行後にコンフリクト検出結果がtrueの場合に
     * getLocalVersion()でローカルのセーブデータ情報を取得して、ゲームで コンフリクトをどう解決するかユーザーに問い合わせてから呼び出すこと。
     *
     * @return ローカルのセーブデータ情報。データがない場合はnullを返す。
     */
    public byte[] getLocalVersion() {
        MtDebug.info(TAG, "[mediator] getLocalVersion is called.");
        // mLocalData is set either by a non-conflicting read, where it holds the slot's contents,
        // or by saveConflictData, where it holds the conflicting snapshot's contents; clean() at
        // the start of each read or write nulls it.
        if (mLocalData == null) {
            MtDebug.info(TAG, "[mediator] local data is null.");
            return null;
        }
        // array() hands back the buffer's backing array itself, not a copy, so changes the caller
        // makes to it show in later calls. A buffer from allocate(n) has an array of exactly n
        // bytes, so a 10-byte slot returns 10 bytes whatever the buffer position.
        return mLocalData.array();
    }

    /**
     * サーバーセーブデータバイト配列取得.
     *
     * readSavedGames,writeSavedGames実行後にコンフリクト検出結果がtrueの場合に
     * getServerVersion()でサーバー上のセーブデータ情報を取得して、ゲームで コンフリクトをどう解決するかユーザーに問い合わせてから呼び出すこと。
     *
     * @return サーバーのセーブデータ情報。データがない場合はnullを返す。
     */
    public byte[] getServerVersion() {
        MtDebug.info(TAG, "[mediator] getServerVersion is called.");
        // Only saveConflictData fills mServerData, so outside a conflict this returns null.
        if (mServerData == null) {
            MtDebug.info(TAG, "[mediator] server data is null.");
            return null;
        }
        return mServerData.array();
    }

    /**
     * snapshot用パスを作成
     *
     * @param pSaveNumber
     *            スロット番号
     * @return スロット番号入りの文字列
     */
    private String makeSnapshotName(int pSaveNumber) {
        // The slot number goes straight into the name: slot 3 opens "Snapshot-3", and -1 would
        // give "Snapshot--1".
        return "Snapshot-" + String.valueOf(pSaveNumber);
    }

    /**
     * 接続状態か? Googleアカウントにログインしているか?
     *
     * @return true cloudsaveが使える状態
     */
    public boolean isConnected() {
        // getMaxDataSize always returns a fixed non-negative value, so the second test always
        // holds and the result follows isSignedIn alone.
        return mHermesGoogleSignIn.isSignedIn() && getMaxDataSize() >= 0;
    }

    /**
     * 最大データサイズを返す.
     *
     * @return 最大データサイズ
     */
    public int getMaxDataSize() {
    	// The value is fixed; the call also writes it into the field, so mMaxDataSize no longer
    	// reads -1 after the first isConnected check.
    	mMaxDataSize = 3145728;
    	return mMaxDataSize;
    }

    /**
     * ロード指定.
     *
     * @param pNo
     *            保存先指定
     * @return 受付できない時にfalse。
     */
    public boolean readSavedGames(final int pNo) {
        // A refused call leaves state and data untouched; only the status changes, as set by
        // isCurrentlyEnableSavedGames.
        if (isCurrentlyEnableSavedGames() == false) {
            return false;
        }
        // The busy state is set before any Task starts, so a second read or write made before this
        // one's callback runs is refused with INTERNAL_ERROR.
        setState(STATE_LOADING_STATE);

        // Clearing here keeps a previous operation's bytes or conflict from being reported as this
        // read's result.
        clean();

        if (USE_SYSTEM_DEFAULT_UI == true) {
            showProgressDialog(mMessageLoading);
        }

        // false opens the slot without creating it when it does not exist.
        Task<DataOrConflict<Snapshot>> task = waitForClosedAndOpen(pNo, false);
        // Only success is handled here; a failed wait or open reaches the failure listeners added
        // in waitForClosedAndOpen, which put the state back to waiting, dismiss progress and
        // record an ApiException's code.
        task.addOnSuccessListener(new OnSuccessListener<DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(DataOrConflict<Snapshot> result) {
            	debugLog(TAG, "readSavedGames: success");

            	Snapshot snapshot = null;

                // On conflict no single result is produced; both versions are captured by
                // saveConflictData and both snapshots stay open for resolveConflict or
                // cancelResolveConflict.
                if (result.isConflict() == true) {
                	debugLog(TAG, "readSavedGames: result.isConflict() = true");
                    setStatusCode(STATUS_CODE_SNAPSHOT_CONFLICT);
                    saveConflictData(result);
                }
                else {
                    snapshot = result.getData();
                    if (snapshot != null) {
                        try {
                            // readFully pulls the whole contents into memory; a slot holding 5
                            // bytes leaves a 5-byte mLocalData, which getLocalVersion then
                            // returns.
                            byte contents[] = snapshot.getSnapshotContents().readFully();
                            if (contents != null && contents.length > 0) {
                                mLocalData = ByteBuffer.allocate(contents.length);
                                mLocalData.order(ByteOrder.nativeOrder());
                                mLocalData.put(contents);
                                setStatusCode(CommonStatusCodes.SUCCESS);
                                MtDebug.info(TAG, "local data size is " + contents.length);
                                MtDebug.info(TAG, "local data is " + fromByteBufferToUTF8String(mLocalData));
                            }
                            else {
                                // Null or empty contents both count as no data here: mLocalData
                                // stays null and the status is 26570. An IOException gives 26572
                                // (contents unavailable).
                                setStatusCode(26570);
                            }
                        }
                        catch (IOException e) {
                        	logError(TAG, "Exception reading snapshot when loading: " + e.getMessage());
                        	setStatusCode(26572);
                        }

                        // スナップショットクローズ
                        Task<Void> closeTask = SnapshotCoordinator.getInstance().discardAndClose(
                        		mHermesGoogleSignIn.getSnapshotsClient(), snapshot);
                        // 登録(エラー処理だけして後は何もしない)
                        closeTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                            	// This can run after the state has already returned to waiting, so
                            	// the state is left as it is; the status is overwritten with the
                            	// close error's code when that error is an ApiException.
                            	handleException(exception);
                            }
                        });
                    }
                    else {
                        setStatusCode(26570);
                    }
                }

                // The state returns to waiting as soon as the contents are copied; the
                // discard-and-close started above is not awaited.
                setState(STATE_WAITING);

                if (USE_SYSTEM_DEFAULT_UI == true) {
                	dissmissProgressDialog();
                }
            }
        });
        return true;
    }

    /**
     * セーブ指定.
     *
     * @param pNo
     *            保存先指定
     * @param pByteArray
     *            byte配列
     * @return 受付できない時にfalse。
     */
    public boolean writeSavedGames(final int pNo, final byte[] pByteArray) {
    	debugLog(TAG, "start writeSavedGames");
        if (isCurrentlyEnableSavedGames() == false) {
        	debugLog(TAG, "isCurrentlyEnableSavedGames = false");
            return false;
        }
        // A null pByteArray throws here, before the state or any data changes; an empty array is
        // accepted and goes on to be written as zero bytes.
        MtDebug.info(TAG, "local data size is " + pByteArray.length);
        // Same order as readSavedGames: busy state first so overlapping calls are refused, then
        // stale conflict data cleared.
        setState(STATE_UPDATING_STATE);

        clean();

        if (USE_SYSTEM_DEFAULT_UI == true) {
            showProgressDialog(mMessageUpdating);
        }

        final ByteBuffer writeData = ByteBuffer.allocateDirect(pByteArray.length);
        writeData.order(ByteOrder.nativeOrder());
        writeData.put(pByteArray);
        debugLog(TAG, "write data is " + fromByteBufferToUTF8String(writeData));

        // true lets the open create the slot when it does not exist yet, unlike a read.
        Task<DataOrConflict<Snapshot>> task = waitForClosedAndOpen(pNo, true);
        // Unlike the read, completion is handled here, so a failed open is answered with status
        // 26573 here as well as by the failure listener in waitForClosedAndOpen.
        task.addOnCompleteListener(new OnCompleteListener<DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(@NonNull Task<DataOrConflict<Snapshot>> task) {
            	debugLog(TAG, "writeSavedGames: complete");
                if (!task.isSuccessful()) {
                	debugLog(TAG, "writeSavedGames: complete: task.isSuccessful() = false");
                    if (USE_SYSTEM_DEFAULT_UI == true) {
                    	dissmissProgressDialog();
                    }
                    setStatusCode(26573);
                    setState(STATE_WAITING);
                    return;
                }
                DataOrConflict<Snapshot> result = task.getResult();
                // Each early exit below closes the progress display, sets a status and returns the
                // state to waiting, so none of these paths leaves the class busy.
                if (result == null) {
                	debugLog(TAG, "writeSavedGames: complete: result = null");
                    if (USE_SYSTEM_DEFAULT_UI == true) {
                    	dissmissProgressDialog();
                    }
                    setStatusCode(26573);
                    setState(STATE_WAITING);
                    return;
                }
                else if (result.isConflict()) {
                	debugLog(TAG, "writeSavedGames: result.isConflict() = true");
                    saveConflictData(result);
                    if (USE_SYSTEM_DEFAULT_UI == true) {
                    	dissmissProgressDialog();
                    }
                    setState(STATE_WAITING);
                    setStatusCode(STATUS_CODE_SNAPSHOT_CONFLICT);
                }
                else if (result.getData() == null) {
                    if (USE_SYSTEM_DEFAULT_UI == true) {
                    	dissmissProgressDialog();
                    }
                    setStatusCode(26570);
                    setState(STATE_WAITING);
                    return;
                }
                else {
                    // The state stays at STATE_UPDATING_STATE across the commit; only the commit
                    // callback below returns it to waiting.
                    if (USE_SYSTEM_DEFAULT_UI == true) {
                    	showProgressDialog(mMessageCommitting);
                    }

                    Snapshot snapshot = result.getData();

                    // The open snapshot's contents are replaced by pByteArray and committed, and
                    // the commit also closes it.
                    Task<SnapshotMetadata> saveTask = writeSnapshot(snapshot, pByteArray);
                    saveTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                        @Override
                        public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                            // The status is set to SUCCESS, or to 26573 (commit failed) on failure,
                            // and the state to waiting before success is checked. On failure
                            // handleException replaces the status when the exception is an
                            // ApiException.
                            setStatusCode(task.isSuccessful() ? CommonStatusCodes.SUCCESS : 26573);
                            setState(STATE_WAITING);

                            if (USE_SYSTEM_DEFAULT_UI == true) {
                            	dissmissProgressDialog();
                            }

                            if (task.isSuccessful()) {
                                // successfully saved
                            	debugLog(TAG, "Snapshot saved!");
                            } else {
                                // save failed
                            	handleException(task.getException(), true, STATE_WAITING);
                            }
                        }
                    });
                }
            }
        });
        return true;
    }

    /**
     * コンフリクトデータ保存.
     * 
     * @param pDataOrConflict
     */
    private void saveConflictData(DataOrConflict<Snapshot> pDataOrConflict) {
        // Guard for a plain data result: nothing is cleared unless a conflict is present.
        if (pDataOrConflict.isConflict() == false) {
            return;
        }

        MtDebug.info(TAG, "saveConflictData is called.");
        // clean() also resets mIsConflict, so it must run before the flag is set true on the next
        // line.
        clean();
        mIsConflict = true;

        // Every newly captured conflict resets the choice to the local copy; the retry inside
        // resolveConflictInside sets the caller's choice again afterwards.
        mUseServerVersion = false;

        // The snapshot from getSnapshot is kept as the server copy and the one from
        // getConflictingSnapshot as the local copy; resolveConflictInside chooses between exactly
        // these two.
        SnapshotConflict snapshotConflict = pDataOrConflict.getConflict();
        mServerSnapshot = snapshotConflict.getSnapshot();
        mLocalSnapshot = snapshotConflict.getConflictingSnapshot();

        // resolveConflictInside hands this id to resolveConflict to name the conflict being
        // settled.
        mConflictID = snapshotConflict.getConflictId();

        // ローカルの情報
        try {
            byte[] contents = mLocalSnapshot.getSnapshotContents().readFully();
            // A failed read of either copy only logs: the matching data field stays null, so
            // getLocalVersion or getServerVersion returns null, while isConflict stays true and
            // the status is untouched.
            if (contents != null) {
                mLocalData = ByteBuffer.allocate(contents.length);
                mLocalData.order(ByteOrder.nativeOrder());
                mLocalData.put(contents);
                MtDebug.info(TAG, "saveConflictData: getLocalData size is " + contents.length);
                MtDebug.info(TAG, "saveConflictData: getLocalData is " + fromByteBufferToUTF8String(mLocalData));
            }
        }
        catch (IOException e) {
        	logError(TAG, "saveConflictData : save local data failed when conflict occurs!");
        }
        // リモートの情報
        try {
            byte[] contents = mServerSnapshot.getSnapshotContents().readFully();
            if (contents != null) {
                mServerData = ByteBuffer.allocate(contents.length);
                mServerData.order(ByteOrder.nativeOrder());
                mServerData.put(contents);
                MtDebug.info(TAG, "saveConflictData: getServerData size is " + contents.length);
                MtDebug.info(TAG, "saveConflictData: getServerData is " + fromByteBufferToUTF8String(mServerData));
            }
        }
        catch (IOException e) {
        	logError(TAG, "saveConflictData : save server data failed when conflict occurs!");
        }
    }

    /**
     * コンフリクト解決させる
     * 	内部処理用
     * 
     * @param pState 状態
     * @param pRetryCount リトライ回数
     */
    public void resolveConflictInside(final int pState, final int pRetryCount) {
        // One snapshot is kept and the other discarded: with mUseServerVersion false the local
        // copy is kept and the server copy discarded; with true the roles swap.
        Snapshot resolvedSnapshot = mLocalSnapshot;
        Snapshot conflictSnapshot = mServerSnapshot;

        if(mUseServerVersion)
        {
        	resolvedSnapshot = mServerSnapshot;
        	conflictSnapshot = mLocalSnapshot;
        }

    	// These log lines dereference both snapshot fields, so a conflict must have been captured
    	// by saveConflictData first.
    	debugLog(TAG, "resolveConflictInside: Local Name=" + mLocalSnapshot.getMetadata().getUniqueName() + " Device=" + mLocalSnapshot.getMetadata().getDeviceName() +" Time=" + mLocalSnapshot.getMetadata().getPlayedTime());
    	debugLog(TAG, "resolveConflictInside: Server Name=" + mServerSnapshot.getMetadata().getUniqueName() + " Device=" + mServerSnapshot.getMetadata().getDeviceName() +" Time=" + mServerSnapshot.getMetadata().getPlayedTime());

    	if(mUseServerVersion)
        {
        	debugLog(TAG, "resolveConflictInside: mUseServerVersion=true");
        }
        else
        {
        	debugLog(TAG, "resolveConflictInside: mUseServerVersion=false");
        }

        // スナップショットクローズ other Snapshot
        Task<Void> closeTask = SnapshotCoordinator.getInstance().discardAndClose(
        		mHermesGoogleSignIn.getSnapshotsClient(), conflictSnapshot);
        // 登録
        closeTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            	debugLog(TAG, "resolveConflictInside: discardAndClose: onFailure");
            	handleException(exception);
            }
        });

        // The discard-and-close of the losing snapshot has only been started, not awaited. The
        // kept snapshot goes into a final local so the failure path below can still close it after
        // clean() or a later conflict has run.
        final Snapshot resolveSnapshot = resolvedSnapshot;

        // The conflict id from saveConflictData tells resolveConflict which conflict the chosen
        // snapshot settles.
        Task<DataOrConflict<Snapshot>> resolveTask = SnapshotCoordinator.getInstance().resolveConflict(
        		mHermesGoogleSignIn.getSnapshotsClient(), mConflictID, resolvedSnapshot);
        resolveTask.addOnCompleteListener(new OnCompleteListener<DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(@NonNull Task<DataOrConflict<Snapshot>> task) {
            	debugLog(TAG, "resolveConflictInside: resolveConflict: onComplete");
                if (!task.isSuccessful()) {
                    // resolve failed
                	debugLog(TAG, "resolveConflictInside: resolveConflict: addOnCompleteListener: isSuccessful=false");

                    // 解決に失敗(エラー処理)
        			// 状態を戻す
                    setState(STATE_WAITING);
                    // データクリア
                    clean();
                    // Failure path: the state returns to waiting and conflict data is cleared
                    // before the exception is recorded, so an ApiException's code is the last
                    // status written; isSuccess stays false and isResolveConflictFailed stays
                    // true.
                    handleException(task.getException());

                    // スナップショットクローズ resolveSnapshot
                    Task<Void> closeTask = SnapshotCoordinator.getInstance().discardAndClose(
                    		mHermesGoogleSignIn.getSnapshotsClient(), resolveSnapshot);
                    // 登録
                    closeTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                        	debugLog(TAG, "resolveConflictInside: resolveConflict: discardAndClose: onFailure:");
                        	handleException(exception);
                        }
                    });
                    return;
                }

                // A successful resolve can itself return another conflict; that case is handled by
                // capturing it and running this method again.
                if (task.getResult().isConflict()) {
                    // multiple conflicts occurred, try again
                	debugLog(TAG, "resolveConflictInside: result isConflict=true. to resolveConflictInside");
                    // With the server side chosen, true is saved here, saveConflictData sets the
                    // field to false, and the next line puts true back, so the repeat keeps the
                    // same side.
                    boolean useServerVersion = mUseServerVersion;
                    saveConflictData(task.getResult());
                    setUseServerVersion(useServerVersion);

                    // The new conflict's snapshots and id have replaced the fields, and the call
                    // repeats with pRetryCount lowered by one.
                    resolveConflictInside(pState, pRetryCount - 1);
                } else {
                    // ここにくるってことは解決できたってことなので、回数チェックはしない。
                    mIsResolveConflictFailed = false;
                    // Only this branch sets success; the snapshot returned in the result is then
                    // discarded and closed, and a failure of that close can still overwrite the
                    // status afterwards.
                    mIsSuccess = true;
                    setState(STATE_WAITING);
                    clean();
                    // スナップショットクローズ 解決後のスナップショット
                    Task<Void> closeTask = SnapshotCoordinator.getInstance().discardAndClose(
                    		mHermesGoogleSignIn.getSnapshotsClient(), task.getResult().getData());
                    // 登録
                    closeTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                        	debugLog(TAG, "resolveConflictInside: resolveConflict: addOnCompleteListener: discardAndClose: onFailure");
                        	handleException(exception);
                        }
                    });
                }
            }
        });
    }

    /**
     * コンフリクトをどう解決するか
     * 
     * @param pState
     * @param useServerVersion
     */
    public boolean resolveConflict(int pState, boolean useServerVersion) {
        if (isCurrentlyEnableSavedGames() == false) {
            return false;
        }
        setState(STATE_RESOLVING_STATE);
        // Set true before the attempt starts and cleared only when a resolution completes without
        // a further conflict. It therefore reads true while resolving and after any failed
        // attempt; mIsSuccess is its twin.
        mIsResolveConflictFailed = true;
        mIsSuccess = false;
        // The argument chooses the copy that stays.
        setUseServerVersion(useServerVersion);
        resolveConflictInside(pState, MAX_RESOLVE_COUNT);
        return true;
    }

    /**
     * コンフリクトキャンセル
     */
    public boolean cancelResolveConflict() {
    	debugLog(TAG, "cancelResolveConflict: Called");
        if (isCurrentlyEnableSavedGames() == false) {
            return false;
        }
        // A conflict must have been captured by a read or write, since both snapshot fields are
        // read for logging. The state passes through STATE_CANCEL_RESOLVE_STATE and back to
        // waiting within this call.
        setState(STATE_CANCEL_RESOLVE_STATE);
        debugLog(TAG, "cancelResolveConflict: Local Name=" + mLocalSnapshot.getMetadata().getUniqueName() + " Device=" + mLocalSnapshot.getMetadata().getDeviceName() +" Time=" + mLocalSnapshot.getMetadata().getPlayedTime());
        debugLog(TAG, "cancelResolveConflict: Server Name=" + mServerSnapshot.getMetadata().getUniqueName() + " Device=" + mServerSnapshot.getMetadata().getDeviceName() +" Time=" + mServerSnapshot.getMetadata().getPlayedTime());

        if(mUseServerVersion)
        {
        	debugLog(TAG, "cancelResolveConflict: mUseServerVersion=true");
        }
        else
        {
        	debugLog(TAG, "cancelResolveConflict: mUseServerVersion=false");
        }

        // スナップショットクローズ mServerSnapshot
        Task<Void> closeTask = SnapshotCoordinator.getInstance().discardAndClose(
        		mHermesGoogleSignIn.getSnapshotsClient(), mServerSnapshot);
        // 登録
        closeTask.addOnFailureListener(new OnFailureListener() {
            // The server snapshot is discarded and closed; that close finishes after this method
            // returns, and a failure then replaces the SUCCESS set below with an ApiException's
            // code.
            @Override
            public void onFailure(@NonNull Exception exception) {
            	debugLog(TAG, "calcelResolveConflict: discardAndClose: onFailure: mServerSnapshot");
            	handleException(exception);
            }
        });
        // Status, state and conflict data are set synchronously, so isWaiting is true and
        // isConflict false as soon as this returns.
        setStatusCode(CommonStatusCodes.SUCCESS);
        setState(STATE_WAITING);
        clean();

        return true;
    }

    /**
     * スナップショット書き込み
     * 
     * @param snapshot Snapshot
     * @param byteArray byte配列
     * @return タスク
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] byteArray) {
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(byteArray);

        // Save the snapshot
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
        // writeBytes has just replaced the snapshot's contents with byteArray, and an empty
        // SnapshotMetadataChange leaves the metadata fields as they are. commitAndClose commits
        // and closes the snapshot, so it must not be used after this.
        return SnapshotCoordinator.getInstance().commitAndClose(
        		mHermesGoogleSignIn.getSnapshotsClient(), snapshot, metadataChange);
    }

    /**
     * The one-argument form only records an ApiException's code: -2 is below every state value, so
     * the state is left alone and the progress display is not dismissed.
     */
    private void handleException(Exception e) {
    	handleException(e, false, -2);
    }

    private void handleException(Exception e, boolean pIsDissmiss, int pState) {
		// Other exception types leave the status unchanged, so a caller sees whatever value was
		// there before.
		if (e instanceof ApiException) {
			ApiException apiException = (ApiException) e;
			debugLog(TAG, "handleException: getStatusCode=" + apiException.getStatusCode());
			setStatusCode(apiException.getStatusCode());
		}
		// エラー処理
		if(pState > -2)
		{
			setState(pState);
		}
		if (USE_SYSTEM_DEFAULT_UI == true) {
			if(pIsDissmiss)
			{
				dissmissProgressDialog();
			}
		}
	}
    
    /**
     * スナップショットオープン
     * 
     * @param savedGameNo 指定saveNo
     * @param createIfNotFound ファイルがない場合作成するか
     * @return タスク
     */
    private Task<DataOrConflict<Snapshot>> waitForClosedAndOpen(final int savedGameNo, final boolean createIfNotFound) {

    	// Reads and writes both address the slot by this name, so the same slot number always
    	// reaches the same snapshot.
    	final String fileName = makeSnapshotName(savedGameNo);

    	debugLog(TAG, "waitForClosedAndOpen: fileName=" + fileName);

        // Open the snapshot, waiting for any other copies to be closed
        Task<Result> task = SnapshotCoordinator.getInstance().waitForClosed(fileName);
        // A failure of the wait returns the state to waiting, dismisses progress and records an
        // ApiException's code.
        task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
	        	debugLog(TAG, "waitForClosedAndOpen: waitForClosed: OnFailureListener.onFailure: e=" + e);
	        	handleException(e, true, STATE_WAITING);
			}
        });
        // continueWithTask runs its continuation once the wait finishes, whether it succeeded or
        // not, so open is called in both cases, and the returned Task completes with the open's
        // outcome.
        Task<DataOrConflict<Snapshot>> retTask = task.continueWithTask(new Continuation<Result,Task<DataOrConflict<Snapshot>>>() {
            @Override
            public Task<DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
            	debugLog(TAG, "waitForClosedAndOpen: call open");
            	// A failure of the open gets the same handling as a failed wait; the listeners
            	// added by readSavedGames and writeSavedGames see the same outcome.
            	Task<DataOrConflict<Snapshot>> retTask = SnapshotCoordinator.getInstance().open(mHermesGoogleSignIn.getSnapshotsClient(), fileName, createIfNotFound);
            	retTask.addOnFailureListener(new OnFailureListener() {
	    			@Override
	    			public void onFailure(@NonNull Exception e) {
        	        	debugLog(TAG, "waitForClosedAndOpen: waitForClosed: open: OnFailureListener.onFailure: e=" + e);
        	        	handleException(e, true, STATE_WAITING);
	    			}
                });
                return retTask;
            }
        });
        return retTask;
    }

    /**
     * スナップショットセレクトUI表示.
     *
     * 新しいAPI
     *
     */
    public void showSavedGamesUINew() {
        // The picker is titled "Saved Games", and the two true flags allow adding and deleting
        // snapshots in it.
        Task<Intent> task = mHermesGoogleSignIn.getSnapshotsClient().getSelectSnapshotIntent("Saved Games", true, true, -1);
        task.addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(@NonNull Task<Intent> task) {
            	// The picker's choice is delivered to the activity's onActivityResult under
            	// RC_SAVED_GAMES; if the intent cannot be obtained, only an ApiException's code is
            	// recorded and the state does not change.
            	if (task.isSuccessful()) {
                    // メインアクティブのonActivityResultを呼び出す
                	mActivity.startActivityForResult(task.getResult(), RC_SAVED_GAMES);
				}else {
		        	// エラー処理
                	handleException(task.getException());
				}
            }
        });
    }

    /**
     * 未接続時、処理中は受け付けない.
     *
     * @return 受付可否
     */
	private boolean isCurrentlyEnableSavedGames() {
        // SIGN_IN_REQUIRED is reported when not signed in and INTERNAL_ERROR when another operation
        // is still running; either way nothing else changes.
        if (isConnected() == false) {
            mStatusCode = CommonStatusCodes.SIGN_IN_REQUIRED;
            return false;
    	}
        if (isWaiting() == false)
        {
        	mStatusCode = CommonStatusCodes.INTERNAL_ERROR;
        	return false;
        }
        return true;
    }

    /**
     * バイト配列変換.
     *
     * @param buf ByteBuffer
     * @return バイト配列
     */
    private byte[] fromByteBufferToByteArray(ByteBuffer buf) {
        byte[] bytes = null;
        // array() returns the whole backing array regardless of position. The copy path reads
        // capacity bytes from the buffer's start.
        if (buf.hasArray()) {
            // Heap buffer path: array() is the whole backing array, so allocate(4) yields all 4
            // bytes even after a put has moved the position to the end.
            bytes = buf.array();
        }
        else {
            // Copy path: rewind resets the position to 0 so get can fill capacity bytes, and the
            // buffer's position is left at its end afterwards.
            bytes =new byte[buf.capacity()];
            buf.rewind();
            buf.get(bytes);
        }
        return bytes;
    }

    /**
     * UTF-8文字列に変換.
     *
     * @param buf 配列
     * @return 文字列
     */
    private String fromByteBufferToUTF8String(ByteBuffer buf) {
        // Used here for logging: the whole buffer is shown, whatever its position.
        return toUTF8String(fromByteBufferToByteArray(buf));
    }

    /**
     *
     * @param bytes byte配列
     * @return 文字列
     */
    private String toUTF8String(byte[] bytes) {
        // This String constructor replaces byte sequences that are not valid UTF-8 with the
        // replacement character instead of throwing, so binary save data logs without error.
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * コンフリクト情報クリア
     */
    private void clean() {
        // Only conflict data is cleared: the snapshot fields, mUseServerVersion, status, state and
        // resolve flags are kept, which lets cancelResolveConflict and resolveConflictInside still
        // reach the snapshots afterwards.
        mIsConflict = false;
        mLocalData = null;
        mServerData = null;
        mConflictID = null;
    }

    /**
     * 待機中か?.
     *
     * @return true : 待機中 / false : 忙しい
     */
    public boolean isWaiting() {
        // STATE_WAITING is 0; each accepted operation sets another value when it starts and its
        // callbacks set it back.
        return mState == STATE_WAITING;
    }

    /**
     *
     */
    private void showProgressDialog() {
    	// The no-argument dialog forms take their texts from the mUI fields, so those must be
    	// filled before calling.
    	debugLog(TAG, "showProgressDialog: mUIMessage=" + mUIMessage);
        showProgressDialog(mUIMessage);
    }

    /**
     *
     * @param msg
     */
    private void showProgressDialogBinding(String msg) {
    	debugLog(TAG, "showProgressDialogBinding: msg=" + msg);
        showProgressDialog(msg);
    }

    /**
     *
     * @param message
     */
    private void showProgressDialog(String message) {
    }

    /**
     *
     */
    private void showInfoDialog() {
        showInfoDialog(mUIMessage, mUITitle, mUIOk);
    }

    /**
     *
     * @param pMessage メッセージ
     * @param pTitle	タイトル
     * @param pOk		OKボタン
     */
    private void showInfoDialog(final String pMessage, final String pTitle, final String pOk) {
        // The flag is cleared on the calling thread before the post, so a reader sees "not
        // dismissed" from here until the button or back sets it on the UI thread.
        mIsDissmissedInfoDialog = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //ダイアログの生成
                AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
                bld.setIcon(android.R.drawable.ic_dialog_info);
                bld.setTitle(pTitle);
                bld.setMessage(pMessage);
                bld.setPositiveButton(pOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedInfoDialog = true;
                    }
                });
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mIsDissmissedInfoDialog = true;
                    }
                });

                // The OK button and back both end the dialog through the same flag; touching
                // outside does nothing.
                AlertDialog alert = bld.create();
                // ダイアログ外のタッチではキャンセルしない
                alert.setCanceledOnTouchOutside(false);
                //ダイアログの表示
                alert.show();
            }
        });
    }

    /**
     *
     */
    private void showConfirmDialog() {
        showConfirmDialog(mUIMessage, mUITitle, mUIOk, mUICancel);
    }

    /**
     * 確認ダイアログ表示. 結果はUIスレッドから非同期にセットされる
     *
     * @param pMessage メッセージ
     * @param pTitle タイトル
     * @param pOk OKボタン
     * @param pCancel Cancelボタン
     */
    private void showConfirmDialog(final String pMessage, final String pTitle, final String pOk, final String pCancel) {
        // Both flags are reset before the post, so values left by an earlier dialog are not read
        // as this one's answer.
        mIsDissmissedConfirmDialog = false;
        mIsCanceledConfirmDialog = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //ダイアログの生成
                AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
                bld.setIcon(android.R.drawable.ic_dialog_alert);
                bld.setCancelable(true); // キャンセル可能
                bld.setTitle(pTitle);
                bld.setMessage(pMessage);
                bld.setPositiveButton(pOk, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = true;
                    }
                });
                bld.setNegativeButton(pCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = false;
                    }
                });
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Back sets the canceled flag as well as the dismissed flag, while the
                        // Cancel button sets only the dismissed flag; that is how a caller tells
                        // the two apart.
                        mIsCanceledConfirmDialog = true;
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = false;
                    }
                });

                AlertDialog alert = bld.create();
                // ダイアログ外のタッチではキャンセルしない
                alert.setCanceledOnTouchOutside(false);
                //ダイアログの表示
                alert.show();
            }
        });
    }

    /**
     *
     */
    private void showSelectDialog() {
        showSelectDialog(mUITitle, mUIOk, mUIItems);
    }

    /**
     * 選択ダイアログ表示. 結果はUIスレッドから非同期にセットされる
     *
     * @param pTitle タイトル
     * @param pOk OKボタン
     * @param pItems 選択項目
     */
    private void showSelectDialog(final String pTitle, final String pOk, final String[] pItems) {
        mIsDissmissedSelectDialog = false;
        // -1 matches the initially checked item passed to setSingleChoiceItems, so pressing OK
        // without tapping an item reports -1.
        mSelectedNum = -1;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //ダイアログの生成
                AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
                bld.setCancelable(true); // キャンセル可能
                bld.setTitle(pTitle);
                bld.setSingleChoiceItems(pItems, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping an item only records it; the dialog stays open until OK or back.
                        mSelectedNum = which;
                    }
                });
                bld.setPositiveButton(pOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedSelectDialog = true;
                    }
                });
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    	// Back discards any tapped choice, whereas OK keeps the last tapped index.
                    	mSelectedNum = -1;
                        mIsDissmissedSelectDialog = true;
                    }
                });

                AlertDialog alert = bld.create();
                // ダイアログ外のタッチではキャンセルしない
                alert.setCanceledOnTouchOutside(false);
                //ダイアログの表示
                alert.show();
            }
        });
    }


    /**
     *
     */
    private void showListViewDialog() {
        showListViewDialog(mUITitle, mUIOk, mUIItems, mUISubItems);
    }

    /**
     * リスト選択ダイアログ表示
     *
     * @param pTitle タイトル
     * @param pOk OKボタン
     * @param pItems 項目
     * @param pSubItems サブ項目
     */
    private void showListViewDialog(final String pTitle, final String pOk, final String[] pItems, final String[] pSubItems) {
        // リスト作成
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        // pSubItems needs at least as many entries as pItems, since each row takes the same index
        // from both; extra sub items are ignored.
        for (int i = 0; i < pItems.length; i++) {
            Map<String, String> set = new HashMap<String, String>();
            set.put("item", pItems[i]);
            set.put("subitem", pSubItems[i]);
            data.add(set);
        }

        // simple_list_item_2 shows "item" in text1 and "subitem" in text2 of each row.
        SimpleAdapter adapter = new SimpleAdapter(
                mActivity,
                data,
                android.R.layout.simple_list_item_2,
                new String[] {
                        "item", "subitem"
                },
                new int[] {
                        android.R.id.text1, android.R.id.text2
                }
        );

        // View作成
        final ListView listview = new ListView(mActivity);

        // The theme's activated-highlight colour is looked up once and used both for the selector
        // drawable and for the background of the selected row.
        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(android.R.attr.colorActivatedHighlight, typedValue, true);
        // resolveAttribute with resolveRefs true leaves the colour's resource id in typedValue,
        // which getColor then turns into a colour value.
        final int colorControlHighlight = ContextCompat.getColor(mActivity.getBaseContext(), typedValue.resourceId);

        listview.setSelector(new PaintDrawable(colorControlHighlight));
        listview.setItemsCanFocus(true);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	debugLog(TAG, "onItemClick: position = " + String.valueOf(position));

            	// Clicks record the row position only; the dialog closes with OK or back.
            	mListViewSelectedNum = position;
            }
        });

        // The reset happens after the list is built and before the dialog is posted.
        mIsDissmissedListViewDialog = false;
        mListViewSelectedNum = -1;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //ダイアログの生成
                AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
                bld.setCancelable(true); // キャンセル可能
                bld.setTitle(pTitle);
                bld.setView(listview);

                bld.setPositiveButton(pOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedListViewDialog = true;
                    }
                });
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    	// Back clears the clicked row to -1; OK keeps it.
                    	mListViewSelectedNum = -1;
                        mIsDissmissedListViewDialog = true;
                    }
                });

                AlertDialog alert = bld.create();
                // ダイアログ外のタッチではキャンセルしない
                alert.setCanceledOnTouchOutside(false);
                //ダイアログの表示
                alert.show();

                listview.setSelection(mListViewSelectedNum);
                // Setting the background color of the listview items that are selected
                View selectedView = listview.getSelectedView();
                // getSelectedView returns null when no row is selected, so the highlight is
                // applied only when a view comes back.
                if(selectedView != null)
                {
                    selectedView.setBackgroundColor(colorControlHighlight);
                }
                else
                {
                    debugLog(TAG, "getSelectedView() == null");
                }
            }
        });
    }


    /**
     *
     */
    private void showSelectCancelableDialog() {
        showSelectCancelableDialog(mUITitle, mUIOk, mUICancel, mUIItems);
    }

    /**
     * キャンセル可能な選択ダイアログ表示
     *
     * @param pTitle タイトル
     * @param pOk OKボタン
     * @param pCancel Cancelボタン
     * @param pItems 選択項目
     */
    private void showSelectCancelableDialog(final String pTitle, final String pOk, final String pCancel, final String[] pItems) {
        mIsDissmissedSelectCancelableDialog = false;
        // All results start at -1 so an untouched dialog is recognisable.
        mSelectCancelableSelectedNum = -1;
        mSelectCancelableSelectedButton = -1;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //ダイアログの生成
                AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
                bld.setCancelable(true); // キャンセル可能
                bld.setTitle(pTitle);
                bld.setSingleChoiceItems(pItems, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectCancelableSelectedNum = which;
                    }
                });

                bld.setPositiveButton(pOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectCancelableSelectedButton = 0;
                        mIsDissmissedSelectCancelableDialog = true;
                    }
                });
                bld.setNegativeButton(pCancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectCancelableSelectedButton = 1;
                        mIsDissmissedSelectCancelableDialog = true;
                    }
                });
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Back sets only the dismissed flag: the button result stays -1 and the
                        // last tapped index is kept, unlike the select dialog, which clears it.
                        mIsDissmissedSelectCancelableDialog = true;
                    }
                });

                AlertDialog alert = bld.create();
                // ダイアログ外のタッチではキャンセルしない
                alert.setCanceledOnTouchOutside(false);
                //ダイアログの表示
                alert.show();
            }
        });
    }

    /**
     *
     * @param pTag	TAG
     * @param msg	Message
     */
    private void debugLog(String pTag, String msg) {
    	// Messages go to Log.v under TAG; the pTag argument does not change the output.
    	Log.v(TAG, msg);
    }

    /**
     *
     * @param pTag
     * @param msg
     */
    private void logError(String pTag, String msg) {
    	// Error messages are also written at verbose level under TAG.
    	Log.v(TAG, msg);
    }

    /**
     *
     */
    private void dissmissProgressDialog() {
    }

    /**
     * アクティビティによるリザルト受け取り処理
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data Intentオブジェクト
     */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
