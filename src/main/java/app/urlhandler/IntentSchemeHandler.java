package app.urlhandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.urlhandler.base.UrlHandler;

import java.net.URISyntaxException;

public class IntentSchemeHandler extends UrlHandler {
    private boolean openIntentUri(String uri, Context context){
        boolean blnResultVal = true;
        Intent intent = null;
        try {
            // A malformed URI returns false here, before any activity is started.
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e){
            return false;
        }

        try{
             if (!uri.startsWith("intent")){
                 openExternalUrl(context, uri);
                 return true;
             }

            PackageManager pm = context.getPackageManager();
            if (pm.resolveActivity(intent, 0) == null){
                // 처리할 앱이 없으면 마켓에서 패키지를 검색한다.
                String packageName = intent.getPackage();
                if (packageName != null){
                    openExternalUrl(context, "market://search?q=pname:" + packageName);
                }
                return true;
            }

            // Clearing the component and selector leaves resolution to the action, data and
            // BROWSABLE category, so the URL cannot name a specific component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try{
                ((Activity) context).startActivityIfNeeded(intent, -1);
            } catch (ActivityNotFoundException e){
                // A launch failure yields false. The outer catch also returns false, but logs the
                // stack trace first.
                blnResultVal = false;
            }

        } catch (ActivityNotFoundException e){
            e.printStackTrace();
            return false;
        }

        return blnResultVal;
    }

    private boolean handleIntentUrl(Context context, String url){
        return openIntentUri(url, context);
    }

    @Override
    public boolean matchesPrefix(String url) {
        return url.startsWith("intent://") || url.startsWith("intent:");
    }


    @Override
    public boolean handleUrl(WebViewClient client, WebView view, String url) {
        return handleIntentUrl(view.getContext(), url);
    }

}
