/*
 * Only remembers the open session's activity.
 */
package com.igaworks;

import android.app.Activity;

/**
 * Stand-in for the IGAWorks ad-tracking SDK, which no registry serves: it only keeps whether a session is open.
 */
public class IgawCommon {

    private static Activity sessionActivity;

    public static void startSession(Activity activity) {
        sessionActivity = activity;
    }

    public static void endSession() {
        sessionActivity = null;
    }
}
