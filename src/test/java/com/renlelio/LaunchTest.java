/*
 * Robolectric tests of a launcher start of MainActivity. They check the intro URL with its device
 * parameters, the clients and JavaScript bridge on the WebView, the background version-check POST,
 * the intro overlay hiding after three seconds, the tracking session following resume and pause,
 * and the exit on a rooted device. launcherIntent and launch are shared with the other test
 * classes.
 */
package com.renlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.igaworks.IgawCommon;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.renlelio", "com.renlelio.MainActivity");
    }

    /** Starts the app as the launcher does. */
    static MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so everything up to the
        // first resumed state has happened when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
    }

    @Test
    public void launchLoadsIntroWithParametersAndSendsAppInfo() throws Exception {
        // ANDROID_ID is fixed before launch so the deviceid parameter and the hash in the expected
        // URL are predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        try (ShopServer server = new ShopServer()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
            MainActivity activity = controller.get();
            WebView webView = activity.findViewById(R.id.webView);

            // SHA-256 of "a1b2c3", Base64, URL-encoded
            assertEquals("http://www.brand-shop.example/push/intro.jsp?deviceid=a1b2c3&app_ver=1.0&push_yn=&os=android&os_ver="
                            + Build.VERSION.RELEASE + "&first=Y&hashKey=TzIESmVfMuhSjt6mTb%2FRHLqBC4eQ5ubiPSitOnWYBzQ%3D",
                    shadowOf(webView).getLastLoadedUrl());
            assertTrue(shadowOf(webView).getWebViewClient() instanceof WebViewClientImpl);
            assertTrue(shadowOf(webView).getWebChromeClient() instanceof MainChromeClient);
            assertTrue(shadowOf(webView).getJavascriptInterface("VDLJSInterface") instanceof JsBridge);
            // The POST comes from a background thread, so the test waits for it through the server
            // instead of checking at once; the expected body carries the common parameters that
            // AppInfoSender turns into form fields.
            assertNotNull(server.await("POST http://www.brand-shop.example/push/appVersionCheck.jsp deviceid=a1b2c3&app_ver=1.0"));

            View intro = activity.findViewById(R.id.intro);
            assertEquals(View.VISIBLE, intro.getVisibility());
            // Idling the main looper for three seconds of fake time runs the delayed task that
            // hides the intro overlay, with no real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(View.GONE, intro.getVisibility());

            // ad-tracking session: started on resume, ended on pause
            assertSame(activity, ReflectionHelpers.getStaticField(IgawCommon.class, "sessionActivity"));
            controller.pause();
            assertNull(ReflectionHelpers.getStaticField(IgawCommon.class, "sessionActivity"));
        }
    }

    @Test
    public void rootedDeviceEndsTheApp() {
        // A normal launch first shows the test device is not treated as rooted, so the later
        // finish can only come from the tag change.
        assertFalse(launch().isFinishing());

        String tags = Build.TAGS;
        // Adding test-keys trips the first root check without any su file. The finally block
        // restores the value because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        try {
            assertTrue(launch().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }
}
