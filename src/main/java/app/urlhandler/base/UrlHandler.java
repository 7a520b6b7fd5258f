/*
 * Subclasses say through matchesPrefix whether a WebView URL is theirs and act on it in handleUrl.
 * The protected helpers do the common work through the given Context: open a URL in another app,
 * open a market details page for a package, check whether a package is installed, or start a
 * browsable link.
 */
package app.urlhandler.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView에서 요청된 URL 중 접두어가 맞는 URL을 처리한다.
 */
public abstract class UrlHandler {

    public abstract boolean matchesPrefix(String url);

    /**
     * The WebViewClient and WebView are passed in so a subclass can load or reroute the page
     * itself; what the returned boolean means is settled between the subclass and its caller.
     */
    public abstract boolean handleUrl(WebViewClient client, WebView view, String url);

    // URL을 처리하는 앱(브라우저 등)으로 연다.
    protected void openExternalUrl(Context context, String url) {
        // No catch here, so an ActivityNotFoundException from startActivity, thrown when nothing
        // can open the URI, reaches the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // 패키지의 마켓 페이지를 연다.
    protected void openMarket(Context context, String packageName) {
        openExternalUrl(context, "market://details?id=" + packageName);
    }

    protected boolean isAppInstalled(Context context, String packageName) {
        try {
            // For a package that is not installed, getPackageInfo throws NameNotFoundException,
            // which becomes false; flags 0 asks for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // URL을 처리하는 앱을 브라우저 링크로 실행한다.
    protected void startUrlActivity(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // EXTRA_APPLICATION_ID names this app as the sender, so a browser that honours it can
        // reuse one window for repeated links from the app.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        context.startActivity(intent);
    }
}
