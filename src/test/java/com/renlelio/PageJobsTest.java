/*
 * Robolectric tests of what MainActivity does around its WebView after launch. They cover back-key
 * handling by page, the bridge's appFinish, downloads through DownloadManager or a
 * storage-permission request, popup windows and their own client, JavaScript alerts as native
 * dialogs, and the progress animation tied to page start and finish.
 */
package com.renlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    private static final String SHOP = "http://www.brand-shop.example";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        activity = LaunchTest.launch();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void backKeyGoesBackLeavesLoginAndClosesOnSecondPressAtIndex() {
        // Two history entries give the WebView a page to go back to, so the first press calls
        // goBack instead of closing.
        shadowOf(webView).pushEntryToHistory(SHOP + "/push/intro.jsp");
        shadowOf(webView).pushEntryToHistory(SHOP + "/m/goods.jsp");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).pushEntryToHistory(SHOP + "/m/member/login.jsp");
        // From the login page, back loads the index page instead of going back in history.
        activity.onBackPressed();
        assertEquals(SHOP + "/m/index.jsp", shadowOf(webView).getLastLoadedUrl());
        // The index page is pushed by hand so the current entry is index.jsp for the next presses.
        shadowOf(webView).pushEntryToHistory(SHOP + "/m/index.jsp");

        // At the index, the first press only shows the toast and the second finishes; the time
        // allowed between presses is not exercised.
        activity.onBackPressed();
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeAppFinishClosesTheApp() {
        ((JsBridge) shadowOf(webView).getJavascriptInterface("VDLJSInterface")).appFinish();
        assertEquals("잘못된 접근으로 앱을 종료시킵니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerOrAsksForStorage() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // With a Content-Disposition filename, one request is queued in DownloadManager, titled
        // with that name and saved to a file ending in it.
        shadowOf(webView).getDownloadListener().onDownloadStart(SHOP + "/file/down.jsp?id=1", "ua",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor download = dm.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        assertEquals("report.pdf", download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
        assertTrue(download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)).endsWith("/report.pdf"));

        // With no disposition and no MIME type, the listener asks for WRITE_EXTERNAL_STORAGE with
        // request code 102.
        shadowOf(webView).getDownloadListener().onDownloadStart(SHOP + "/file/down.jsp?id=2", "ua", null, null, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    }

    @Test
    public void popupWindowOpensAppsOrBrowserAndCloses() {
        Message message = new Handler(Looper.getMainLooper()).obtainMessage();
        // The chrome client puts the new popup WebView into the WebViewTransport in message.obj,
        // as onCreateWindow requires.
        message.obj = webView.new WebViewTransport();
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        // The popup is added as the first child of the main WebView.
        assertEquals(popup, webView.getChildAt(0));

        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // In the popup, an intent URL for a missing package opens the market details page, unlike
        // the search page the main client opens.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "intent://pay#Intent;scheme=card;package=com.card.app;end"));
        assertEquals("market://details?id=com.card.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // A plain https URL in the popup goes to another app, after which the popup runs
        // self.close() on itself.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://pg.example/pay"));
        assertEquals("https://pg.example/pay", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("javascript:self.close();", shadowOf(popup).getLastLoadedUrl());
        // checkActivities(true) makes startActivity throw when no activity matches, so the next
        // call shows that a scheme with no handler is still consumed without a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "nohandler://x"));

        // Closing the popup window removes it from the main WebView.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(0, webView.getChildCount());
    }

    @Test
    public void jsAlertIsANativeDialogWhoseOkConfirms() {
        AtomicBoolean confirmed = new AtomicBoolean();
        // The JsResult receiver records whether the dialog confirmed or cancelled.
        JsResult result = new JsResult(r -> confirmed.set(r.getResult()));
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Returning true means the app shows its own dialog and answers the JsResult itself.
        assertTrue(chrome.onJsAlert(webView, SHOP, "품절입니다", result));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("품절입니다", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's result is delivered through the main looper, so it is idled before the flag
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed.get());
    }

    @Test
    public void progressAnimationRunsWhileAPageLoads() {
        // The progress view's background is an AnimationDrawable that is started on page start and
        // stopped on page finish.
        View progress = activity.findViewById(R.id.progress);
        AnimationDrawable animation = (AnimationDrawable) progress.getBackground();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, SHOP, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(animation.isRunning());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, SHOP);
        // INVISIBLE rather than GONE, so the view keeps its place in the layout.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertFalse(animation.isRunning());
    }
}
