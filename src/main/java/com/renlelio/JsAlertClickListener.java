/*
 * Handles the OK button of the dialog shown by MainChromeClient.onJsAlert. Confirming the JsResult
 * lets the page's blocked alert() call return.
 */
package com.renlelio;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * JS alert 확인 버튼 클릭 리스너.
 */
class JsAlertClickListener implements DialogInterface.OnClickListener {

    final MainChromeClient chromeClient;
    final JsResult result;

    JsAlertClickListener(MainChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
