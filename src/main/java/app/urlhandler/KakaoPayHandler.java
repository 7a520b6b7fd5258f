/*
 * Handles payment links starting with the prefix checked in matchesPrefix by parsing them as
 * intent URIs and starting the resulting activity. When no activity accepts the intent, it opens
 * the store entry for the intent's package.
 */
package app.urlhandler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.urlhandler.base.UrlHandler;

import java.net.URISyntaxException;

public class KakaoPayHandler extends UrlHandler {

    private boolean openKakaoPay(Context context, String uri) {
        Log.d("abcd","kakaopay-url : "+uri);
        Intent intent = null;
        try {
            // Only a URISyntaxException returns false. Every other outcome, including the store
            // fallback, returns true.
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
        if (intent != null) {
            // Component and selector are cleared so that only the action and data choose the
            // receiving app.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The package comes from the parsed URI. A URI without a package passes null to
                // openMarket.
                openMarket(context, intent.getPackage());
            }
        }
        return true;
    }

    @Override
    public boolean handleUrl(WebViewClient client, WebView webView, String url) {
        return openKakaoPay(webView.getContext(),url);
    }

    @Override
    public boolean matchesPrefix(String url) {
        return url.startsWith("kakaotalk://kakaopay/submit?txn_id");
    }

}
