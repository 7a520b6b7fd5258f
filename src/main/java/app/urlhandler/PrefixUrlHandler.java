/*
 * Redirects links of the form prefix?url=... to the address carried in their url parameter.
 * setBaseUrlAndPrefix must first supply the prefix used by matchesPrefix and the base used for
 * relative targets.
 */
package app.urlhandler;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.urlhandler.base.UrlHandler;

import app.util.HttpClient;

import java.util.Map;

public class PrefixUrlHandler extends UrlHandler {
    private String baseUrl;
    private String urlPrefix;
    public void setBaseUrlAndPrefix(String baseUrl, String urlPrefix){
        this.baseUrl = baseUrl;
        this.urlPrefix = urlPrefix;
    }


    @Override
    public boolean handleUrl(WebViewClient client, WebView view, String url) {

        try{
            Map<String, String> param = HttpClient.parseQuery(url);
            // Without a url parameter nothing is loaded, yet true is still returned.
            if (param.containsKey("url")) {

                String paramWebAddress = HttpClient.getUrlParam(param);


                // A target starting with http is loaded as is, which also covers https. Anything
                // else, for example /news, is appended to baseUrl.
                if (paramWebAddress.startsWith("http") || paramWebAddress.startsWith("https") )
                    view.loadUrl(paramWebAddress);

                else
                    view.loadUrl(this.baseUrl + paramWebAddress);

            }
            return true;
        }catch(Exception e){
            // Any parsing or loading failure reports the URL as unhandled.
            return false;
        }
    }

    @Override
    public boolean matchesPrefix(String url) {
        return url.startsWith(this.urlPrefix);
    }


}
