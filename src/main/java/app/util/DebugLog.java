/*
 * Debug logging is switched by two static settings that the whole process shares.
 */
package app.util;

import android.util.Log;

/**
 * 릴리즈 모드가 아닐 때만 디버그 로그를 남긴다.
 */
public class DebugLog {

    /**
     * Starts as true, so nothing is logged until some caller sets it to false.
     */
    public static boolean releaseMode = true;
    public static String appTag = "";

    public static void log(String title, String message) {
        if (!releaseMode) {
            Log.d(appTag, title + " : " + message);
        }
    }
}
