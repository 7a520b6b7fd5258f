/*
 * Decides every navigation inside a popup WebView, and the popup itself never loads a URL because
 * every branch returns true. intent: URLs launch their target app or its market page. Anything
 * else closes the popup and opens in an external app.
 */
package com.renlelio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.DebugLog;

/**
 * 팝업 WebView의 URL 요청을 처리한다.
 * Intent 스킴은 다른 앱으로 전환(없으면 마켓으로 이동), 기타 URL은 외부 브라우저로 연다.
 */
class PopupWebViewClient extends WebViewClient {

    final MainChromeClient chromeClient;

    PopupWebViewClient(MainChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DebugLog.log("targetWebURL", url);
        /*
         * 다른 앱으로 전환이 필요한 intent: URL을 처리한다.
         */
        if (url.startsWith("intent:")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Clearing the component and selector leaves the action, data and package to
                // choose the activity.
                intent.setComponent(null);
                intent.setSelector(null);
                // The app is started directly only when its package has a launch entry; otherwise
                // the market page for that package opens.
                if (chromeClient.activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                    DebugLog.log("onCreateWind", "on");
                    chromeClient.activity.startActivity(intent);
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    chromeClient.activity.startActivity(marketIntent);
                }
                return true;
            } catch (Exception e) {
                // On any failure, such as a malformed URI or no handler, the popup closes and the
                // raw URL is loaded in the main WebView.
                e.printStackTrace();
                view.loadUrl("javascript:self.close();");
                chromeClient.activity.webView.loadUrl(url);
                return true;
            }
        }

        // 일반 URL은 외부 브라우저로 연다.
        DebugLog.log("targetWeb", "popUp");
        DebugLog.log("targetWebURL", url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // self.close() leads to PopupChromeClient.onCloseWindow, which removes the popup even when
        // no app then handles the URL.
        view.loadUrl("javascript:self.close();");
        try {
            chromeClient.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
