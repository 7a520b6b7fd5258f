/*
 * Reloads matching URLs in the WebView with extra query parameters appended. setPrefixes must be
 * called before matchesPrefix, which compares the URL against each prefix. The settings endpoint
 * gets the stored token and push flag. The intro endpoint gets the common parameters plus a
 * first-launch flag and an encoded device hash key. Every other page gets only the common
 * parameters.
 */
package app.urlhandler;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.urlhandler.base.UrlHandler;

import app.util.DebugLog;
import app.util.DeviceIdProvider;

import com.renlelio.MainActivity;
import com.renlelio.ServerEndpoint;

import java.net.URLEncoder;

public class ParamUrlHandler extends UrlHandler {

    /**
     * Has no default. matchesPrefix loops over it directly, so it must be set first.
     */
    private String[] prefixes;

    public void setPrefixes(String[] prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public boolean handleUrl(WebViewClient client, WebView view, String url) {
        // Picks the separator so that page?a=1 becomes page?a=1&token=... and page becomes
        // page?token=....
        String separator = url.contains("?") ? "&" : "?";

        if(url.contains(ServerEndpoint.SETTING.getValue())) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
            // Stored values are appended without encoding. Missing keys give empty values, as in
            // token=&push_yn=.
            String param = pref.getString("token", "");
            String push = pref.getString("push_yn", "");

            view.loadUrl(url + separator + "token=" + param + "&push_yn=" + push);
            DebugLog.log("파라미터 추가", url + separator + "token=" + param + "&push_yn=" + push);
        } else {
            if (url.contains(ServerEndpoint.INTRO.getValue())) {
                String hashKey = "";

                try {
                    DeviceIdProvider deviceIdProvider = new DeviceIdProvider(view.getContext());
                    // Any failure while building or encoding the key leaves hashKey empty, so the
                    // page still loads, with hashKey= and no value.
                    hashKey = URLEncoder.encode(deviceIdProvider.getHashKey(), "UTF-8");
                } catch (Exception e) {
                }

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                // Defaults to Y when the flag has never been stored.
                String first = pref.getString("first", "Y");

                view.loadUrl(url + separator + MainActivity.getCommonParams() + "&first=" + first + "&hashKey=" + hashKey);
                DebugLog.log("파라미터 추가", url + separator + MainActivity.getCommonParams() + "&first=" + first + "&hashKey=" + hashKey);
            } else {
                view.loadUrl(url + separator + MainActivity.getCommonParams());
                DebugLog.log("파라미터 추가", url + separator + MainActivity.getCommonParams());
            }
        }

        // Always true, because every branch loads a URL.
        return true;
    }

    @Override
    public boolean matchesPrefix(String url) {
        for (String prefix : this.prefixes) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
