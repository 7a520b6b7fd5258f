/*
 * Drives WebViewClientImpl.shouldOverrideUrlLoading directly with page links and checks the
 * result. The test reads either the URL the WebView was told to load or the intent started for
 * another app. It covers parameter adding per host, the app's own scheme, target=web, phone, SMS,
 * mail, app schemes and market fallbacks, and an APK download that ends in the installer.
 */
package com.renlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links that the page follows, through WebViewClientImpl and its handlers as MainActivity sets them up. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        activity = LaunchTest.launch();
        webView = activity.findViewById(R.id.webView);
        // A saved token and push choice let set.jsp get token=tk&push_yn=Y appended.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("push_yn", "Y").putString("token", "tk").commit();
    }

    private boolean route(String url) {
        // Calls the String overload as the WebView would for a navigation; true means the app
        // handled the URL rather than the WebView loading it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch,
        // and the final assertNull relies on none being left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pageLinksLoadWithTheirParametersOrOpenTheBrowser() {
        // A link to the partner host opens another app at that host's root, not at the linked
        // path.
        assertTrue(route("https://m.collab-shop.example/event"));
        assertEquals("https://m.collab-shop.example/", started().getDataString());

        // The jscall scheme carries a JSON command; "first" stores first=N, which later changes
        // the intro's first parameter from Y to N.
        assertTrue(route("jscall://{\"functionname\":\"first\"}"));
        assertEquals("N", PreferenceManager.getDefaultSharedPreferences(activity).getString("first", ""));

        assertTrue(route("http://www.brand-shop.example/m/app/set.jsp"));
        // token comes before push_yn in the appended query.
        assertEquals("http://www.brand-shop.example/m/app/set.jsp?token=tk&push_yn=Y", loaded());
        assertTrue(route("http://www.brand-shop.example/push/intro.jsp"));
        // intro.jsp is loaded again with the common parameters, first=N from the earlier jscall,
        // and a hash key.
        assertTrue(loaded().startsWith("http://www.brand-shop.example/push/intro.jsp?" + MainActivity.getCommonParams() + "&first=N&hashKey="));
        assertTrue(route("http://www.brand-shop.example/m/index.jsp?tab=2"));
        // The existing query is kept and the common parameters follow it after '&'.
        assertEquals("http://www.brand-shop.example/m/index.jsp?tab=2&" + MainActivity.getCommonParams(), loaded());
        assertTrue(route("http://other.example/m/app/set.jsp"));
        // The same path on another host loads unchanged, so parameters are only added for the shop
        // host.
        assertEquals("http://other.example/m/app/set.jsp", loaded());

        // The url parameter is a path resolved against the shop domain, and the remaining
        // parameters become its query in the manner of getUrlParam.
        assertTrue(route("renlelio://open?url=/m/goods.jsp&no=3"));
        assertEquals("http://www.brand-shop.example/m/goods.jsp?no=3", loaded());

        // target=web sends the page to another app with only that parameter removed and the rest
        // kept in order.
        assertTrue(route("http://www.brand-shop.example/m/notice.jsp?a=1&target=web&b=2"));
        assertEquals("http://www.brand-shop.example/m/notice.jsp?a=1&b=2", started().getDataString());

        // An https link on the shop domain loads as it is, without added parameters and without
        // starting another app.
        assertTrue(route("https://www.brand-shop.example/m/goods.jsp"));
        assertEquals("https://www.brand-shop.example/m/goods.jsp", loaded());
        assertNull(started());
    }

    @Test
    public void appLinksOpenTheirAppsOrMarketPages() {
        // tel opens the dialer rather than placing a call.
        assertTrue(route("tel:0212345678"));
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:0212345678", intent.getDataString());

        // The sms body is percent-decoded into EXTRA_TEXT; with no body the extra is an empty
        // string rather than missing.
        assertTrue(route("sms:01012345678?body=%EC%95%88%EB%85%95%20hi"));
        assertEquals("안녕 hi", started().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(route("sms:01012345678"));
        assertEquals("", started().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(route("mailto:help@brand-shop.example"));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());

        // An app scheme with no special rule is handed to another app unchanged.
        assertTrue(route("kakaotalk://kakaopay/submit?txn_id=9"));
        assertEquals("kakaotalk://kakaopay/submit?txn_id=9", started().getDataString());

        // For an intent URL whose package is not installed, the main client opens a market search
        // by package name.
        assertTrue(route("intent://pay#Intent;scheme=card;package=com.card.app;end"));
        assertEquals("market://search?q=pname:com.card.app", started().getDataString());

        // This scheme, with its app missing, leads to the market details page of a fixed package.
        assertTrue(route("ispmobile://TID=1"));
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", started().getDataString());
    }

    @Test
    public void apkLinkDownloadsOnceAndOpensTheInstaller() throws Exception {
        // A stale "old" file is placed where the download lands so the test can show it gets
        // overwritten.
        new File("sdcard").mkdirs();
        Files.write(Paths.get("sdcard/v3mobile.apk"), "old".getBytes());
        try (ShopServer server = new ShopServer()) {
            assertTrue(route("http://www.brand-shop.example/app/v3mobile.apk"));
            assertNotNull(server.await("GET http://www.brand-shop.example/app/v3mobile.apk"));

            Intent installer = null;
            // The download finishes off the main thread, so the loop polls up to 100 times at 50
            // ms, about 5 s. Each round idles the main looper so the posted installer launch can
            // run.
            for (int i = 0; i < 100 && installer == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                installer = started();
            }
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertTrue(installer.getDataString().endsWith("/v3mobile.apk"));
            // The file now holds what the server served, replacing the stale copy.
            assertEquals("ok", new String(Files.readAllBytes(Paths.get("sdcard/v3mobile.apk"))));
            // This check, together with the await above, is how the test asserts that the file was
            // fetched only once.
            assertFalse(server.requests.stream().anyMatch(r -> r.contains(".apk")));
        }
    }
}
