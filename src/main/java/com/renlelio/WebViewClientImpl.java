package com.renlelio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.urlhandler.base.UrlHandler;

import app.util.DebugLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewClientImpl extends WebViewClient {

    final MainActivity activity;
    List<UrlHandler> handlers;

    WebViewClientImpl(MainActivity activity) {
        this.activity = activity;
        // The handlers are built once from the activity, so baseUrl must already be set when this
        // client is created.
        this.handlers = activity.createUrlHandlers();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The progress image's background must be an AnimationDrawable, which is stopped here and
        // started in onPageStarted.
        activity.progressImage.setVisibility(View.INVISIBLE);
        ((AnimationDrawable)activity.progressImage.getBackground()).stop();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Recorded as loading begins, so setDeviceInfo is judged against the page being loaded.
        activity.pageUrl = url;
        activity.progressImage.setVisibility(View.VISIBLE);
        ((AnimationDrawable)activity.progressImage.getBackground()).start();
    }
    /**
     * 특정 URL과 jscall:// 호출을 처리하고, 나머지 URL은 등록된 {@link UrlHandler} 구현체에 맡긴다.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DebugLog.log("시작요청", url);
        // This site always opens in an external browser at its root, whatever path was requested.
        if (url.contains("https://m.collab-shop.example/")){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.collab-shop.example/"));
            activity.startActivity(intent);
            return true;
        }
        else if (url.contains(ServerEndpoint.INDEX.getValue())) {
            // The index URL still loads, and the push prompt or re-registration runs alongside it
            // every time.
            activity.checkPushPermission();
        }
        if (url.contains("jscall://")) {
            String queries;
            if (url.indexOf("//?") > 0) {
                queries = url.substring(url.indexOf("//?") + 3);
            } else {
                queries = url.substring(url.indexOf("//") + 2);
            }
            if (!"".equals(queries)) {
                try {
                    // functionname first stores first=N, which initialize sends in the next intro
                    // URL. Other names and malformed JSON are ignored, and the URL is still
                    // consumed.
                    if (new JSONObject(queries).getString("functionname").equals("first")) {
                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit();
                        e.putString("first", "N");
                        e.commit();
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else {
            for (final UrlHandler handler : handlers) {
                if (handler.matchesPrefix(url)) {
                    return handler.handleUrl(this, view, url);
                }
            }
        }
        // URLs that no handler matches fall through to the default WebView behaviour.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
