/*
 * Opens URLs containing target=web outside the WebView after removing that parameter. handleUrl
 * strips it through stripTargetParam and passes the result to the base class's openExternalUrl.
 */
package app.urlhandler;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.urlhandler.base.UrlHandler;

public class TargetWebHandler extends UrlHandler {
    public static String TARGET_PARAM = "target=web";

    // URL에서 target=web 파라미터와 그 구분자를 제거한다.
    public static String stripTargetParam(String url){
        try{
            int targetIndex = url.indexOf(TARGET_PARAM);
            // The character before the parameter decides how it is removed. If the URL begins with
            // target=web, substring throws, and the catch returns the URL unchanged.
            String separator = url.substring(targetIndex -1, targetIndex);
            String stripped = "";
            // Examples: a?x=1&target=web becomes a?x=1, a?target=web becomes a, and
            // a?target=web&x=1 becomes a?x=1. replace removes every occurrence of the matched
            // text.
            if ("&".equals(separator)){
                stripped = url.replace(separator + TARGET_PARAM, "");
            } else if (targetIndex + TARGET_PARAM.length() == url.length()){
                stripped = url.replace(separator + TARGET_PARAM, "");
            } else {
                stripped = url.replace(TARGET_PARAM + "&", "");
            }
            return stripped;

        } catch(Exception e){
            return url;
        }
    }

    @Override
    public boolean handleUrl(WebViewClient client, WebView view, String url) {
        Context context = view.getContext();
        String strippedUrl = stripTargetParam(url);
        super.openExternalUrl(context, strippedUrl);
        // Always true, since the URL is never loaded in the WebView.
        return true;
    }

    @Override
    public boolean matchesPrefix(String url) {
        return url.contains(TARGET_PARAM);
    }

}
