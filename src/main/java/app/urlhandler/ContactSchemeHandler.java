/*
 * Routes tel:, sms: and mailto: links to system activities instead of loading them in the WebView.
 * matchesPrefix recognises the three schemes, and handleUrl picks a branch for each. tel: opens
 * the dialer, sms: goes through a send intent built by sendSms, and mailto: uses ACTION_SENDTO.
 * Any failure while building or starting the SMS intent is caught and reported as unhandled.
 */
package app.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.urlhandler.base.UrlHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import app.util.HttpClient;

public class ContactSchemeHandler extends UrlHandler {

    /**
     * Charset used to URL-decode the body parameter. It is public and non-final, so other code
     * could change it before sendSms runs.
     */
    public static String CHARSET = "utf-8";

    private void sendSms(Context context, String url)
            throws UnsupportedEncodingException {
        Map<String,String> param = HttpClient.parseQuery(url);
        // The body value is decoded here, so body=Hi%20there yields "Hi there". A link without a
        // body parameter sends empty text.
        String body = param.containsKey("body") ? URLDecoder.decode(param.get("body"), CHARSET) : "";
        Intent intent = null;

        // Above API 18 the text is sent through a plain-text ACTION_SEND. Older versions use
        // ACTION_SENDTO on a bare sms: URI, with the text in the sms_body extra.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);

            // When no default SMS package is reported, the intent has no package, so the system
            // resolves the receiver.
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName);
            }
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            intent.putExtra("sms_body", body);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean handleUrl(WebViewClient client, WebView view, String url) {
        boolean blnResultVal = false;
        if (url.startsWith("tel:")) {
            view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            blnResultVal = true;
        } else if (url.startsWith("sms:")) {
            try {
                sendSms(view.getContext(), url);
                blnResultVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("mailto:")) {
            view.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            blnResultVal = true;
        }
        return blnResultVal;
    }

    @Override
    public boolean matchesPrefix(String url) {
        return url.startsWith("sms:") || url.startsWith("tel:") || url.startsWith("mailto:");
    }
}
