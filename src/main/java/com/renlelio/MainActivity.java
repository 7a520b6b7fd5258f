/*
 * Hosts the app's single WebView and drives startup. It picks release or development server URLs,
 * checks the device, and wires the WebView's clients and JavaScript bridge. It then loads the
 * intro page with device parameters. Device and push values live in static fields that
 * loadDeviceInfo fills and that getCommonParams, registerPush and the push redirect read, so
 * loadDeviceInfo must run before them. handleIntent turns incoming intents into page loads, both
 * at start and on reuse, and loadPage resolves relative paths against baseUrl.
 */
package com.renlelio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.urlhandler.ContactSchemeHandler;
import app.urlhandler.ExternalAppHandler;
import app.urlhandler.IntentSchemeHandler;
import app.urlhandler.KakaoPayHandler;
import app.urlhandler.ParamUrlHandler;
import app.urlhandler.PrefixUrlHandler;
import app.urlhandler.TargetWebHandler;
import app.urlhandler.base.UrlHandler;

import app.util.AppInfoSender;
import app.util.DebugLog;
import app.util.DeviceIdProvider;
import app.util.FileUtil;
import app.util.HttpClient;
import app.util.ReleaseChecker;
import app.util.SecurityCheck;

import com.igaworks.IgawCommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the most recently created activity.
     */
    static MainActivity instance;

    WebView webView;
    ImageView progressImage;
    /**
     * Written by WebViewClientImpl.onPageStarted on the UI thread. JsBridge.setDeviceInfo reads
     * it, and the WebView calls that method on its own bridge thread, so volatile lets it see the
     * latest value.
     */
    volatile String pageUrl;
    /**
     * Chosen by initServerUrls from the release flag. loadPage and isAppPageUrl resolve relative
     * paths against it.
     */
    private String baseUrl;
    private String redirectSite;
    /**
     * On these paths the back button jumps to the index page instead of stepping back through
     * history.
     */
    private final String[] loginPaths = {"/m/member/login.jsp"};
    /**
     * Milliseconds within which a second back press exits.
     */
    private final long backPressInterval = 2000;
    /**
     * Starts at 0, so the first press always yields a large gap and only shows the hint.
     */
    private long lastBackPressTime = 0;

    protected static final String osVersion = String.valueOf(Build.VERSION.RELEASE);
    /**
     * Filled by loadDeviceInfo. They are static so that registerPush and getCommonParams can read
     * them without an instance.
     */
    protected static String appVersion = "";
    protected static String deviceId = "";
    protected static String pushToken = "";
    protected static String pushYn = "";
    /**
     * Set by initServerUrls. registerPush posts to pushRegistUrl, and handleIntent builds the
     * notification redirect from pushRedirectUrl.
     */
    private static String pushRegistUrl;
    private static String pushRedirectUrl;

    /**
     * Joins the static device values into a query string with each value inserted as it is. For
     * deviceId abc, appVersion 1.0, pushYn Y and osVersion 11 it gives
     * deviceid=abc&app_ver=1.0&push_yn=Y&os=android&os_ver=11.
     */
    public static String getCommonParams()
    {
        return (
            "deviceid=" + deviceId +
            "&app_ver=" + appVersion +
            "&push_yn=" + pushYn +
            "&os=android" +
            "&os_ver=" + osVersion
        );
    }

    private void sendAppInfo() {
        AppInfoSender sender = new AppInfoSender(this);
        sender.send(getPackageName());
    }

    /**
     * URL 핸들러들을 등록한다.
     */
    final List<UrlHandler> createUrlHandlers() {
        // WebViewClientImpl checks these in list order and uses the first handler whose prefix
        // matches, so list order sets priority. baseUrl must already be set, which onCreate
        // ensures by calling initServerUrls before it builds the client.
        final List<UrlHandler> handlers = new ArrayList<>();

        ParamUrlHandler paramUrlHandler = new ParamUrlHandler();
        // The intro, setting and index pages on the current server are matched as full URL
        // prefixes.
        paramUrlHandler.setPrefixes(new String[]{
                baseUrl + ServerEndpoint.INTRO.getValue(),
                baseUrl + ServerEndpoint.SETTING.getValue(),
                baseUrl + ServerEndpoint.INDEX.getValue()
        });

        PrefixUrlHandler prefixUrlHandler = new PrefixUrlHandler();
        // Pairs the server base URL with the app's own URL scheme string.
        prefixUrlHandler.setBaseUrlAndPrefix(baseUrl, getString(R.string.app_scheme));

        handlers.add(paramUrlHandler);
        handlers.add(prefixUrlHandler);
        handlers.add(new TargetWebHandler());
        handlers.add(new ContactSchemeHandler());
        handlers.add(new KakaoPayHandler());
        handlers.add(new ExternalAppHandler());
        handlers.add(new IntentSchemeHandler());

        return handlers;
    }

    private void initServerUrls() {
        // All four server URLs below switch together on this one flag, so a build always talks to
        // a single server set.
        DebugLog.releaseMode = ReleaseChecker.isRelease(getApplicationContext());

        if (!DebugLog.releaseMode) {
            // 개발 모드: 화면 항상 켜짐
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        baseUrl = DebugLog.releaseMode ? ServerEndpoint.APP_DOMAIN.getValue() : ServerEndpoint.DEV_DOMAIN.getValue();
        redirectSite = DebugLog.releaseMode ? ServerEndpoint.REDIRECT_SITE.getValue() : ServerEndpoint.DEV_REDIRECT_SITE.getValue();
        pushRegistUrl = DebugLog.releaseMode ? ServerEndpoint.PUSH_REGIST.getValue() : ServerEndpoint.DEV_PUSH_REGIST.getValue();
        pushRedirectUrl = DebugLog.releaseMode ? ServerEndpoint.PUSH_REDIRECT.getValue() : ServerEndpoint.DEV_PUSH_REDIRECT.getValue();
    }

    /**
     * Request code 4501 is what onActivityResult matches before it sends the chosen image to the
     * page.
     */
    final void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 4501);
    }

    final void showPushNotice() {
        // Reloads device values first, so pushYn reflects the choice just saved. The wording
        // changes when pushYn is N, and the message ends with the app name and today's date.
        loadDeviceInfo();
        String today = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date());
        String message = "광고성 알림(PUSH) 수신에 " + (pushYn.equals("N") ? "미" : "") + "동의하였습니다.\n" +
                getString(R.string.app_name) + " (" + today + ")";
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("확인", new DialogClickListener(this));
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }

    // 푸시 수신 여부가 저장된 뒤 안내를 보여준다.
    final void updatePushSetting() {
        showPushNotice();
    }

    // 안내의 확인: 선택한 수신 여부로 기기를 등록한다.
    static void onConfirm(MainActivity activity) {
        // Relies on the static device fields that showPushNotice just loaded. The token is read
        // straight from preferences and is empty if none was saved.
        registerPush(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("token", ""));
    }

    private void checkSecurity() {
        // A compromised result finishes the activity and kills the app's own process.
        if (SecurityCheck.isCompromised()) {
            finish();
            Process.killProcess(Process.myPid());
        }
    }

    private void loadDeviceInfo()
    {
        // If the package lookup throws, appVersion keeps its old value and deviceId, pushYn and
        // pushToken are not refreshed, because the exception skips the remaining lines.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            MainActivity.appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;

            ContentResolver cr = getApplicationContext().getContentResolver();
            MainActivity.deviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
            // Empty until a push choice is saved; checkPushPermission uses that to decide whether
            // to ask.
            MainActivity.pushYn = sharedPref.getString("push_yn", "");
            MainActivity.pushToken = sharedPref.getString("token", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initialize()
    {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            ImageView intro = findViewById(R.id.intro);

            // Hides the intro image 3000 ms later through ViewHider, posted on the thread running
            // onCreate.
            new Handler().postDelayed(new ViewHider(this, intro), 3000);

            // Stays empty if hashing or encoding fails, so the intro URL still loads with an empty
            // hashKey.
            String hashKey = "";
            try {
                hashKey = URLEncoder.encode(new DeviceIdProvider(this).getHashKey(), "UTF-8");
                DebugLog.log("hashKey", hashKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            loadDeviceInfo();
            sendAppInfo();
            // The path is relative, so loadPage prefixes baseUrl. first defaults to Y and becomes
            // N once the page sends the jscall first message handled in WebViewClientImpl.
            loadPage(
                    ServerEndpoint.INTRO.getValue() +
                    "?" + getCommonParams() +
                    "&first=" + sharedPref.getString("first", "Y") +
                    "&hashKey=" + hashKey
            );

            // Runs after the intro load, so a notification or link target requested here replaces
            // the intro page.
            handleIntent(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by WebViewClientImpl whenever an index URL is requested. An empty push_yn means no
     * choice yet, so a dialog asks; otherwise the saved token is registered again with refreshed
     * device values.
     */
    public void checkPushPermission() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPref.getString("push_yn", "").isEmpty()) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("알림").setCancelable(false)
                    .setMessage("푸시 알림을 받으시겠습니까?\n알림 받기를 설정하시면, 다양한 쿠폰/포인트/이벤트 등 혜택을 받아 보실 수 있습니다.\n(추후, 마이 페이지에서 변경 가능)")
                    .setPositiveButton("허용", new PushEnableListener(this, sharedPref))
                    .setNegativeButton(android.R.string.no, new PushDisableListener(this, sharedPref));
            alertDialog.show();
        } else {
            loadDeviceInfo();
            registerPush(pushToken);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result is ignored, and only code 4501 from
        // openImagePicker is handled.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 4501) {
                Uri uri = data.getData();
                DebugLog.log("파일 선택 완료", uri + "");

                try {
                    // An IOException while reading the image is only logged, and the page then
                    // receives nothing.
                    sendImage(uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();
        // Milliseconds since the last press that showed the exit hint.
        long gapTime = curTime - lastBackPressTime;

        String currentUrl = webView.getUrl();
        if (webView.canGoBack())
        {
            if (currentUrl.contains("https://story.kakao.com/s/login?continue")) {
                webView.goBackOrForward(-1);
            }

            boolean isLoginPage = false;
            for (String path : loginPaths) {
                if (currentUrl.contains(path)) {
                    isLoginPage = true;
                    break;
                }
            }
            // From a login page, back goes to the index instead of returning into history.
            if (isLoginPage) {
                loadPage(ServerEndpoint.INDEX.getValue());
            } else if (!currentUrl.contains(ServerEndpoint.INDEX.getValue())) {
                webView.goBack();
            } else if (0 <= gapTime && backPressInterval >= gapTime) {
                super.onBackPressed();
            } else {
                lastBackPressTime = curTime;
                Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            }
        } else if (0 <= gapTime && backPressInterval >= gapTime) {
            super.onBackPressed();
        } else {
            lastBackPressTime = curTime;
            Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
        }
    }

    protected @Override
    void onCreate(final Bundle savedInstanceState)
    {
        // Set before anything logs.
        DebugLog.appTag = "BeautyShop";
        super.onCreate(savedInstanceState);
        instance = this;
        // 컨텐츠뷰 설정
        setContentView(R.layout.activity_main);

        // Must run before WebViewClientImpl is built below, because its handlers use baseUrl.
        initServerUrls();
        // Runs before the WebView is set up, so a compromised device never reaches a page load.
        checkSecurity();

        webView = findViewById(R.id.webView);
        progressImage = findViewById(R.id.progress);

        webView.getSettings().setJavaScriptEnabled(true);
        // Together with multiple-window support, this sends window.open requests to
        // MainChromeClient.onCreateWindow.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is on only in non-release builds.
            WebView.setWebContentsDebuggingEnabled(!DebugLog.releaseMode);
        }

        webView.setWebViewClient(new WebViewClientImpl(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        //Java의 함수를 JavaScript에서 사용 가능하도록
        webView.addJavascriptInterface(new JsBridge(this), "VDLJSInterface");
        webView.setDownloadListener(new DownloadStartListener(this));

        //앱 동작 초기화
        initialize();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An activity that is already running receives new notification or link intents here
        // instead of through onCreate.
        super.onNewIntent(intent);
        DebugLog.log("come15","15");
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the IgawCommon session that onResume starts.
        IgawCommon.endSession();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 101 is the request code used by JsBridge.openFileChooseWithCallBack.
        if (requestCode == 101) {
            boolean contains = false;
            int i;
            // Finds the storage permission's index, because grantResults runs parallel to
            // permissions.
            for (i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    contains = true;
                    break;
                }
            }
            // An interrupted request returns empty arrays, so no entry is found and nothing
            // happens.
            if (!contains){
                return;
            }

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            }
        }

    }
    
    @Override
	protected void onResume() {
        super.onResume();
        IgawCommon.startSession(this);

	}
    
    /**
     * Posts the given token with the static device values to pushRegistUrl. It reads fields set by
     * loadDeviceInfo and initServerUrls, so both must have run first.
     */
    protected static void registerPush(String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", MainActivity.deviceId);
        params.put("token", token);
        params.put("os", "android");
        params.put("os_ver", MainActivity.osVersion);
        params.put("app_ver", MainActivity.appVersion);
        params.put("push_yn", MainActivity.pushYn);
        HttpClient.post(MainActivity.pushRegistUrl, params);
        DebugLog.log("GCM regist", String.valueOf(params));
    }

    /**
     * URL을 변환 후 WebView에 로딩한다.
     */
    private void loadPage(String url) {
        // Relative paths become absolute, so /m/a.jsp becomes baseUrl followed by /m/a.jsp. http,
        // https and javascript: URLs pass through unchanged.
        if (!url.startsWith("http://")
                && !url.startsWith("https://")
                && !url.startsWith("javascript:")) {
            url = baseUrl + url;
        }
        // URLs carrying the target parameter leave the app. The parameter is stripped and the rest
        // opens in an external browser.
        if (url.contains(TargetWebHandler.TARGET_PARAM)) {
            openBrowser(TargetWebHandler.stripTargetParam(url));
            return;
        }
        DebugLog.log("requestLoadURL", url);
        webView.loadUrl(url);
    }

    private void handleIntent(Intent intent) {
        String executeSeq;
        
        // execute_seq arrives with a notification tap, and an empty value loads nothing.
        if(intent.hasExtra("execute_seq"))
        {
            executeSeq = intent.getStringExtra("execute_seq");
            DebugLog.log("GCM Confirm", executeSeq);
            if (!executeSeq.isEmpty()) {
                // Values are appended as they are, so the token and device id come from the last
                // loadDeviceInfo.
                loadPage(
                    pushRedirectUrl +
                    "?site=" + redirectSite +
                    "&execute_seq=" + executeSeq +
                    "&token=" + MainActivity.pushToken +
                    "&deviceid=" + MainActivity.deviceId +
                    "&os=android" +
                    "&app_ver=" + MainActivity.appVersion
                );
            }
        }

        // A VIEW intent with a url query parameter is rebuilt into a page URL, with the other
        // parameters appended.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri uri = intent.getData();

            if (uri.getQueryParameter("url") != null) {
                Map<String, String> params = HttpClient.parseQuery(uri.toString());
                // With entries url=/m/a.jsp and id=3 the result is /m/a.jsp?id=3, and with url
                // alone it stays /m/a.jsp?. The other parameters appear in the map's iteration
                // order.
                String url = params.get("url") + "?";

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey().equals("url")) {
                        continue;
                    }
                    url += (url.endsWith("?") ? "" : "&") + entry.getKey() + "=" + entry.getValue();
                }

                DebugLog.log("redirect", url);

                // Only targets on the app's own origin are loaded; all others are dropped.
                if (isAppPageUrl(url)) {
                    loadPage(url);
                }
            }
        }
    }

    boolean isAppPageUrl(String url) {
        String full = url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + url;
        String authority = Uri.parse(baseUrl).getEncodedAuthority();
        // If baseUrl has no authority, no URL can match.
        if (authority == null || authority.isEmpty()) {
            return false;
        }
        for (String scheme : new String[]{"http://", "https://"}) {
            String origin = scheme + authority;
            if (full.regionMatches(true, 0, origin, 0, origin.length())) {
                if (full.length() == origin.length()) {
                    return true;
                }
                char next = full.charAt(origin.length());
                return next == '/' || next == '?' || next == '#';
            }
        }
        return false;
    }

    /**
     * Turns the picked image into a reduced, rotation-corrected PNG. It then passes the image to
     * the page's sendFileData function as a Base64 string.
     */
    private void sendImage(Uri uri) throws IOException {
        String path = FileUtil.getPath(this, uri);
        // If the URI cannot be mapped to a file path, only a toast is shown.
        if (path == null) {
            Toast.makeText(this, "파일 정보를 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(path);
        String fileName = file.getName();
        Bitmap imgBitmap = FileUtil.decodeSampled(file, 200);

        // getAttributeInt returns -1 when the file has no orientation tag. getRotationMatrix turns
        // the tag into the correction.
        int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        imgBitmap = FileUtil.rotate(imgBitmap, FileUtil.getRotationMatrix(orientation));
        DebugLog.log("파일 이름, 정보", "파일 이름 : " + fileName + ", 파일 정보 : " + imgBitmap.toString());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        imgBitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);
        // NO_WRAP keeps the Base64 text on one line, as a single-quoted JavaScript string
        // requires.
        String img_str = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);

        // 파일 이름을 JavaScript 문자열 리터럴 안에 안전하게 넣는다.
        String safeFileName = fileName.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes were escaped before quotes, so the backslash added before a quote is not
        // doubled: a'b becomes a\'b.
        String url = !path.isEmpty() ?
                "javascript:sendFileData('" + safeFileName + "', '" + img_str + "');" :
                "";
        if (!url.isEmpty())
            webView.loadUrl(url);
    }

    private void openBrowser(final String url) {
        // Hands the URL to whichever app handles VIEW. If there is none, ActivityNotFoundException
        // reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
