/*
 * Dialog button handler that stores push_yn as "Y" in the given preferences, then has MainActivity
 * apply the changed push setting.
 */
package com.renlelio;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Push 활성화 설정
 */
class PushEnableListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final SharedPreferences preferences;

    PushEnableListener(MainActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int item) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("push_yn", "Y");
        // commit writes synchronously, so updatePushSetting reads the new value.
        editor.commit();
        activity.updatePushSetting();
    }
}
