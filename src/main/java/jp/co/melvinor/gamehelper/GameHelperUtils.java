/*
 * Turns activity result codes and Play services status codes into names for log messages.
 */
package jp.co.melvinor.gamehelper;

import android.app.Activity;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * GameHelperUtilsクラス.
 * ログ出力用に、各種コードを名前に変換します。
 */
public class GameHelperUtils {
    /** ActivityResultのResultCodeを名前にする。知らないコードは数値のまま返す */
    static String activityResponseCodeToString(int respCode) {
        // Only the two standard codes get names: RESULT_OK (-1) gives "RESULT_OK", and an unknown
        // code such as 5 comes back as "5".
        switch (respCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            default:
                return String.valueOf(respCode);
        }
    }

    /** GooglePlayServicesのStatusCodeを名前にする */
    static String errorCodeToString(int errorCode) {
        return CommonStatusCodes.getStatusCodeString(errorCode);
    }
}
