/*
 * Handles Chrome events of the main WebView. A window.open request gets a child WebView stacked
 * inside the main one. PopupChromeClient removes that child on close, and PopupWebViewClient
 * decides where its URLs go. JavaScript alerts appear as native dialogs and are answered through
 * JsAlertClickListener.
 */
package com.renlelio;

import android.app.AlertDialog;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.util.DebugLog;

/**
 * 메인 WebView의 Chrome 이벤트를 처리한다.
 * 팝업 WebView 생성, JS alert 처리를 담당.
 */
class MainChromeClient extends WebChromeClient {

    final MainActivity activity;

    MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view,
                                  boolean isDialog,
                                  boolean isUserGesture,
                                  Message resultMsg) {
        /*
         * 새 창 요청 시 팝업 WebView를 생성해 메인 WebView에 추가하고,
         * 요청 메시지에 새 WebView를 전달한다.
         */
        WebView newWebView = new WebView(activity);
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // The popup supports no windows of its own, so its window.open requests do not come back
        // into this method.
        webSettings.setSupportMultipleWindows(false);

        newWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT)
        );
        // Added as a child of the main WebView and sized to fill it, so it covers the page until
        // PopupChromeClient removes it.
        activity.webView.addView(newWebView);

        DebugLog.log("WEBVIEW_1","come");

        newWebView.setWebChromeClient(new PopupChromeClient(this));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
        // Handing the new view through the transport and sending the message lets the WebView load
        // the requested page into it. Returning true reports that a window was created.
        resultMsg.sendToTarget();

        /*
         * 팝업 WebView의 URL 요청은 PopupWebViewClient가 처리한다.
         */
        newWebView.setWebViewClient(new PopupWebViewClient(this));

        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The dialog cannot be cancelled, so OK is the only way out and the JsResult is always
        // confirmed. Until then, the page's alert() call stays blocked.
        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsAlertClickListener(this, result))
                .setCancelable(false)
                .create()
                .show();
        return true;
    }
}
