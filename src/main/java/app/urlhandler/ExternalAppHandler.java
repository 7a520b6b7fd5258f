/*
 * Sends web and payment-related URLs either back into the WebView or out to other apps.
 * matchesPrefix accepts any http or https URL plus a set of custom schemes and substrings.
 * handleUrl tests them in a fixed order: .apk downloads, store and vendor download pages, other
 * web pages, then custom schemes. Custom schemes go through intent parsing, or through a
 * per-scheme installed-package check with a store fallback. APK downloads run on an AsyncTask that
 * reads the context stored by downloadApk, and a few activity-start failures return false.
 */
package app.urlhandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.urlhandler.base.UrlHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class ExternalAppHandler extends UrlHandler {
    /**
     * Set only by downloadApk and read in ApkDownloadTask.onPostExecute. The toast and installer
     * therefore use the context of the latest download request.
     */
    private Context context;

    @Override
    public boolean matchesPrefix(String url) {
        if (url != null && (
                ((url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk"))
                        || ((url.startsWith("http://") || url.startsWith("https://")) && (url.contains("market.android.com") || url.contains("m.ahnlab.com/kr/site/download")))
                        || url.startsWith("http://") || url.startsWith("https://")
                        || url.startsWith("smartxpay-transfer://")
                        || url.startsWith("lguthepay-xpay://")
                        || url.startsWith("ispmobile://") || url.contains("vguard")
                        || url.contains("droidxantivirus")
                        || url.contains("smhyundaiansimclick://") || url.contains("smshinhanansimclick://")
                        || url.contains("smshinhancardusim://") || url.contains("smartwall://") || url.contains("appfree://")
                        || url.contains("v3mobile") || url.contains("market://") || url.contains("ansimclick") ||
                        url.contains("market://details?id=com.shcard.smartpay") || url.contains("shinhan-sr-ansimclick://") || url.contains("mvaccine") || url.contains("lguthepay") || url.contains("paypin")))
            return true;
        return false;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return this.context;
    }

    private boolean openIntentUri(String uri, Context context) {
        Intent intent = null;
        boolean blnResultVal = true;
        try {
            // Parsing comes first with URI_INTENT_SCHEME, so an unparsable string returns false
            // before any activity is touched.
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }

        try {
            String packageName = null;
            PackageManager pm;

            if (!uri.startsWith("intent")){
                openExternalUrl(context, uri);
                return true;
            }

            pm = context.getPackageManager();
            // When no activity resolves, the store is searched for the intent's package. If the
            // intent names no package, nothing opens, but true is still returned.
            if(pm.resolveActivity(intent, 0) == null){
                packageName = intent.getPackage();
                if (packageName != null){
                    openExternalUrl(context, "market://search?q=pname:" + packageName);
                }
                return true;
            }

            // Adding BROWSABLE and clearing the component and selector leave resolution to the
            // action, data and category. Only activities that accept browsable links can receive
            // the intent.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            // The cast requires an Activity context, and request code -1 asks for no result. A
            // launch failure yields false.
            try {
                ((Activity) context).startActivityIfNeeded(intent, -1);
            } catch (ActivityNotFoundException e) {
                blnResultVal = false;
            }
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
            return false;
        }

        return blnResultVal;
    }

    @Override
    public boolean handleUrl(WebViewClient client, WebView webview, String url) {
        Context context = webview.getContext();
        // APK 파일을 다운로드한다.
        if ((url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk")) {
            // The download runs in the background and true is returned at once, so the WebView
            // does not load the .apk itself.
            downloadApk(url, context);
            return true;
        } else if (((url.startsWith("http://") || url.startsWith("https://")) && (url.contains("market.android.com") || url.contains("m.ahnlab.com/kr/site/download")))) {
            // These pages open in an external viewer. If no app can show them, the URL is reported
            // unhandled.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Any other web URL reloads in the same WebView. This check must follow the two above,
            // or it would swallow them.
            webview.loadUrl(url);
            return true;
        } else if (
                url.contains("vguard") || url.contains("droidxantivirus") || url.contains("smhyundaiansimclick://")
                        || url.contains("smshinhanansimclick://") || url.contains("smshinhancardusim://") || url.contains("smartwall://")
                        || url.contains("appfree://") || url.contains("v3mobile")
                        || url.endsWith(".apk") || url.contains("market://") || url.contains("ansimclick")
                        || url.contains("market://details?id=com.shcard.smartpay") || url.contains("shinhan-sr-ansimclick://") || url.contains("mvaccine")
                ) {
            // These substring matches go through openIntentUri, and its result is returned
            // unchanged.
            return openIntentUri(url, context);
        } else if (url.startsWith("smartxpay-transfer://") || url.startsWith("lguthepay-xpay://")) {
            //▶ 스마트폰에 xpay 계좌이체 안심결제 플러그인 설치 여부 확인 (설치: true, 미설치: false)
            if (isAppInstalled(context.getApplicationContext(), "kr.co.uplus.ecredit")) {
                // If the package is installed, the URL goes to startUrlActivity. Otherwise
                // openMarket opens the store page for the package. A start failure returns false.
                try {
                    startUrlActivity(context, url);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
            else {
                openMarket(context, "kr.co.uplus.ecredit");
                return true;
            }
        } else if (url.startsWith("ispmobile://")) {
            //▶ 스마트폰에 ISP 앱 설치 여부 확인 (설치: true, 미설치: false)
            if (isAppInstalled(context.getApplicationContext(), "kvp.jjy.MispAndroid320")) {
                try {
                    //▶ ISP 앱을 실행한다.
                    startUrlActivity(context, url);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
            else {
                //▶ ISP 앱이 설치되어 있지 않은 경우 플레이스토어로 이동한다.
                openMarket(context, "kvp.jjy.MispAndroid320");
                return true;
            }
        } else if (url.startsWith("paypin://")) {
            if (isAppInstalled(context.getApplicationContext(), "com.skp.android.paypin")) {
                try {
                    startUrlActivity(context, url);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            } else {
                // When the package is missing, a fixed store link is opened with BROWSABLE and
                // this app's package as EXTRA_APPLICATION_ID. The window transition is then turned
                // off.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                context.startActivity(i);
                ((Activity)context).overridePendingTransition(0, 0);
                return true;
            }
        } else if (url.startsWith("lguthepay://")) {
            if (isAppInstalled(context.getApplicationContext(), "com.lguplus.paynow")) {
                // This intent is built inline rather than through startUrlActivity, so it can
                // carry BROWSABLE and this app's id.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

                try {
                    context.startActivity(intent);

                } catch (ActivityNotFoundException ex) {
                    return false;
                }
                return true;
            } else {
                openMarket(context, "com.lguplus.paynow");
                ((Activity) context).overridePendingTransition(0, 0);
                return true;
            }
        }
        // Schemes not tested above are left unhandled.
        return false;
    }

    private void downloadApk(String path, Context context) {
        // The context must be stored before execute, because onPostExecute reads it from the field
        // and not from a parameter.
        setContext(context);
        ApkDownloadTask downloadTask = new ApkDownloadTask();
        downloadTask.execute(path);
    }

    private class ApkDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            URL myFileUrl = null;
            // Every download is saved under this one fixed name, so each new download replaces the
            // previous file.
            String apkName = "v3mobile.apk";
            try {
                myFileUrl = new URL(urls[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();
                File path = new File("sdcard/" + apkName);
                // createNewFile returns false for an existing file. The isFile check lets an
                // existing file be overwritten as well.
                if (path.createNewFile() || path.isFile()) {
                    FileOutputStream fos = new FileOutputStream("sdcard/" + apkName);
                    int temp;
                    // Copies one byte per read call until read returns -1 at end of stream.
                    while ((temp = is.read()) != -1) {
                        fos.write(temp);
                    }
                    fos.close();
                    return apkName;
                }
                return apkName;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty string tells onPostExecute the download failed, and it then does nothing.
            return "";
        }

        @Override
        protected void onPostExecute(String apkName) {
            if (!"".equals(apkName)) {
                Context context = getContext();
                Toast.makeText(context.getApplicationContext(), "download complete", Toast.LENGTH_SHORT).show();
                // The installer is pointed at a file named apkName in the external storage
                // directory, using the APK MIME type.
                File file = new File(Environment.getExternalStorageDirectory() + "/" + apkName);
                Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                apkIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(apkIntent);
            }
        }

    }
}
