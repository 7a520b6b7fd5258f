/*
 * Closes a popup WebView made by MainChromeClient.onCreateWindow when its page calls window.close.
 * It hides the popup and detaches it from the main WebView.
 */
package com.renlelio;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 팝업 WebView의 Chrome 이벤트를 처리한다.
 */
class PopupChromeClient extends WebChromeClient {

    final MainChromeClient chromeClient;

    PopupChromeClient(MainChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void onCloseWindow(WebView window) {
        window.setVisibility(View.GONE);
        chromeClient.activity.webView.removeView(window);
    }
}
