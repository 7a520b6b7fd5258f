/*
 * Robolectric tests of how MainActivity starts on a push extra or on the app's own scheme. They
 * also cover the push-consent flow: a saved choice, a dated notice and a registration POST. A
 * saved choice instead registers straight away, using a token the page reported while the index
 * page was loading.
 */
package com.renlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushAndDeepLinkTest {

    private static final String INDEX = "http://www.brand-shop.example/m/index.jsp";

    static String lastUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click runs the dialog's posted button handling before results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushNotificationOpensRedirectPageAtStartAndThroughNewIntent() {
        // The execute_seq extra marks a launch from a push notification.
        Intent push = LaunchTest.launcherIntent().putExtra("execute_seq", "77");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        String redirect = "http://www.brand-shop.example/push/redirect.jsp?site=www.brand-shop.example&execute_seq=";
        // The redirect URL carries site, execute_seq, an empty token on fresh preferences, and
        // deviceid, and it ends with os and app_ver.
        assertTrue(lastUrl(controller.get()).startsWith(redirect + "77&token=&deviceid="));
        assertTrue(lastUrl(controller.get()).endsWith("&os=android&app_ver=1.0"));

        // newIntent delivers a second push to the running activity, which loads the redirect for
        // the new sequence number.
        controller.newIntent(new Intent().putExtra("execute_seq", "78"));
        assertTrue(lastUrl(controller.get()).startsWith(redirect + "78&"));
    }

    @Test
    public void deepLinkLoadsOnlyPagesOfTheAppDomain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("renlelio://open?url=/m/goods.jsp&no=5&color=red"))).setup();
        assertEquals("http://www.brand-shop.example/m/goods.jsp?no=5&color=red", lastUrl(controller.get()));

        // A url naming another host is ignored, so the last loaded page stays the earlier goods
        // page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renlelio://open?url=http://evil.example/m/x.jsp&no=5")));
        assertEquals("http://www.brand-shop.example/m/goods.jsp?no=5&color=red", lastUrl(controller.get()));
    }

    @Test
    public void pushConsentSavesChoiceShowsDatedNoticeAndRegisters() throws Exception {
        // The notice ends with the app name and today's date in yyyy.MM.dd, computed here the same
        // way.
        String today = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date());
        String[][] choices = {{"Y", "수신에 동의"}, {"N", "수신에 미동의"}};
        for (String[] choice : choices) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            // Each round starts from cleared preferences that hold only the token, so the consent
            // dialog appears again.
            prefs.edit().clear().putString("token", "tok-1").commit();
            try (ShopServer server = new ShopServer()) {
                MainActivity activity = LaunchTest.launch();
                WebView webView = activity.findViewById(R.id.webView);
                // Going to the index with no saved choice raises the consent dialog.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, INDEX);

                // Positive means consent (Y) and negative means refusal (N); either way the choice
                // is stored as push_yn.
                click(ShadowAlertDialog.getLatestAlertDialog(), choice[0].equals("Y") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                assertEquals(choice[0], prefs.getString("push_yn", ""));
                AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
                String message = shadowOf(notice).getMessage().toString();
                assertTrue(message, message.contains(choice[1]) && message.endsWith("Renlelio (" + today + ")"));

                click(notice, DialogInterface.BUTTON_POSITIVE);
                // The registration POST, which carries the choice and the stored token, is awaited
                // only after the notice is confirmed.
                String regist = server.await("POST http://www.brand-shop.example/push/regist.jsp");
                assertNotNull(regist);
                assertTrue(regist, regist.contains("push_yn=" + choice[0]) && regist.contains("token=tok-1"));
            }
        }
    }

    @Test
    public void savedChoiceRegistersAtIndexWithTokenFromPage() throws Exception {
        // A saved push_yn means no consent dialog appears on the index page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("push_yn", "Y").commit();
        try (ShopServer server = new ShopServer()) {
            MainActivity activity = LaunchTest.launch();
            WebView webView = activity.findViewById(R.id.webView);
            JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("VDLJSInterface");
            // The token the page reports counts only while the index page is the one that started:
            // tok-9, set after the index start, is sent, while tok-x, set after another host's
            // start, is not.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, INDEX, null);
            bridge.setDeviceInfo("token", "tok-9");
            shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://other.example/", null);
            bridge.setDeviceInfo("token", "tok-x");
            // Clearing the recorded dialogs means the null check below shows that this navigation
            // opened no dialog.
            ShadowDialog.reset();

            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, INDEX);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            String regist = server.await("POST http://www.brand-shop.example/push/regist.jsp");
            assertNotNull(regist);
            assertTrue(regist, regist.contains("token=tok-9") && regist.contains("push_yn=Y"));
        }
    }
}
