/*
 * Forwards a dialog confirm-button click to MainActivity.onConfirm, whatever button id arrives.
 */
package com.renlelio;

import android.content.DialogInterface;

/**
 * 다이얼로그 확인 버튼 클릭 리스너
 */
class DialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        // Passes the static MainActivity.instance, not the activity field set in the constructor.
        MainActivity.onConfirm(MainActivity.instance);
    }
}
