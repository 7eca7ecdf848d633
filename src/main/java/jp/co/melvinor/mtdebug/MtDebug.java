/*
 * Sends log output through one process-wide static switch that starts off, so every method returns
 * at once until SetEnable(true) runs; when it is on, a null message is dropped and any other
 * message goes to logcat at that method's level under the given tag.
 */
package jp.co.melvinor.mtdebug;

import android.util.Log;

public class MtDebug {
    private static boolean enableLog = false;

    public static void SetEnable(boolean enable){
        enableLog = enable;
    }

    public static void trace(String tag, String msg){
        if(!enableLog){
            return;
        }
        if(msg != null){
            Log.v(tag, msg);
        }
    }
    public static void warning(String tag, String msg){
        if(!enableLog){
            return;
        }
        if(msg != null){
            Log.w(tag, msg);
        }
    }
    public static void error(String tag, String msg){
        if(!enableLog){
            return;
        }
        if(msg != null){
            Log.e(tag, msg);
        }
    }
    public static void info(String tag, String msg){
        if(!enableLog){
            return;
        }
        if(msg != null){
            Log.i(tag, msg);
        }
    }
}
