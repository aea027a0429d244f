/*
 * Robolectric tests that drive MainActivity through the listeners it registers on its WebView,
 * covering the start load, the progress bar and pull-to-refresh, back navigation and the
 * double-back exit, downloads with the storage permission flow, and history across recreation.
 * JUnit makes a new instance for each test, so every test starts with a freshly set-up activity.
 * follow() and download() stand in for the renderer by calling the WebViewClient and
 * DownloadListener directly. Toast and dialog text follows a "locale" cookie set on the start URL.
 */
package dz.poste.eccp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The expected first load; the back test also checks that back never leaves this URL or the
     * portal root.
     */
    static final String START = "https://portal.example/?webViewToken=YOUR_WEBVIEW_TOKEN";
    static final String PAGE_A = "https://portal.example/accounts";
    static final String PAGE_B = "https://portal.example/statements";
    /**
     * Permission arrays in the shape that onRequestPermissionsResult takes.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * setup() takes the activity through create, start and resume before any test body runs.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    /**
     * Looked up on each call, so after recreate reassigns activity this returns the new WebView.
     */
    WebView webView() {
        return activity.findViewById(R.id.wv);
    }

    ProgressBar progressBar() {
        return activity.findViewById(R.id.progressBar);
    }

    /** The renderer hands a followed link to the app's WebViewClient, then enters the page in its history. */
    void follow(String url) {
        // The proxy answers only getUrl; any other call on the request gets null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        // Its return value is ignored; the followed-link test asserts that the client itself loads
        // the URL.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), request);
        // Gives goBack real entries for the back and recreate tests.
        shadowOf(webView()).pushEntryToHistory(url);
    }

    void download(String url, String contentDisposition) {
        // Arguments are URL, empty user agent, content disposition, MIME type and a content length
        // of 1.
        shadowOf(webView()).getDownloadListener().onDownloadStart(url, "", contentDisposition, "application/pdf", 1);
    }

    /**
     * The shadow keeps enqueued requests in order, so tests read them by index.
     */
    ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    @Test
    public void startLoadsThePortalWithJavaScriptAndNoActionBar() {
        assertEquals(START, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void followedLinkShowsTheBarFromZeroUntilThePageHasFinished() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // Starting at 40 lets the assertion of 0 prove that following a link resets the bar.
        progressBar().setProgress(40);
        follow(PAGE_A);
        assertEquals(PAGE_A, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progressBar().getVisibility());
        assertEquals(0, progressBar().getProgress());

        // Forced on so that onPageFinished clearing it can be seen.
        swipe.setRefreshing(true);
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), PAGE_A);
        assertEquals(View.GONE, progressBar().getVisibility());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pullToRefreshShowsTheBarAndReloads() throws Exception {
        // Finishes the start page first, so the visible bar asserted at the end comes from the
        // refresh.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), START);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events are 50 ms apart at x=100 while y moves 10, 300, 600, 900, an 890-pixel
            // downward drag.
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, actions[i], 100, i == 0 ? 10 : 300 * i, 0));
        }
        // Robolectric draws no frames: end the spinner's animation as drawing would
        View spinner = swipe.getChildAt(1 - swipe.indexOfChild(webView()));
        Method animationEnd = spinner.getClass().getMethod("onAnimationEnd");
        // Lets the reflective call through even if the spinner's class is not public.
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);
        // Runs posted work, including the refresh listener that reloads.
        shadowOf(getMainLooper()).idle();

        // Exactly one reload proves the gesture fired once.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        assertEquals(View.VISIBLE, progressBar().getVisibility());
    }

    @Test
    public void backGoesBackInHistoryButNotFromTheStartOrBaseUrl() {
        follow(PAGE_A);
        follow(PAGE_B);
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), PAGE_B);
        // With history, back steps one page and shows the bar again.
        activity.onBackPressed();
        assertEquals(PAGE_A, webView().getUrl());
        assertEquals(View.VISIBLE, progressBar().getVisibility());

        // Each URL is pushed onto history, so back would be possible, yet it stays put.
        for (String url : new String[]{"https://portal.example/", START}) {
            follow(url);
            activity.onBackPressed();
            assertEquals(url, webView().getUrl());
        }
    }

    @Test
    public void exitTakesTwoBacksWithinTwoSecondsAndToastsInThePortalsLanguage() {
        // Selects French text for the exit toast.
        CookieManager.getInstance().setCookie(START, "locale=fr");
        activity.onBackPressed();
        assertEquals("Appuyez encore sur retour pour quitter", ShadowToast.getTextOfLatestToast());
        // After exactly two seconds the next back counts as a new first press: a second toast, no
        // exit.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // An immediate third back finishes and cancels the pending toast.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void downloadGoesToDownloadManagerWithCookiesUnderItsFileName() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Set on the /files path, so it applies to both download URLs below.
        CookieManager.getInstance().setCookie("https://portal.example/files", "session=abc");
        // The ../../ prefix must be dropped, leaving statement.pdf; the second call, with no
        // content disposition, falls back to the URL's last segment, receipt.pdf.
        download("https://portal.example/files/get?id=7", "attachment; filename=\"../../statement.pdf\"");
        download("https://portal.example/files/receipt.pdf", null);

        DownloadManager.Request request = downloads().getRequest(0);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/statement.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertEquals("Downloading the file…", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(downloads().getRequest(1)).getDestination().getPath().endsWith("/Download/receipt.pdf"));
    }

    @Test
    public void downloadWaitsForThePermissionAndStartsOnceWhenGranted() {
        download("https://portal.example/files/get?id=7", "attachment; filename=statement.pdf");
        // No permission was granted, so the download waits on request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Empty arrays, as for a cancelled request, must start nothing.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(0, downloads().getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, GRANTED);
        // A second grant still yields one request, so the waiting download is used only once.
        activity.onRequestPermissionsResult(1, STORAGE, GRANTED);
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void refusedPermissionExplainsAndAllowOpensTheAppsSettings() {
        // Selects the Arabic dialog text and button labels.
        CookieManager.getInstance().setCookie(START, "locale=ar");
        activity.onRequestPermissionsResult(1, STORAGE, DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("يلزم إذن التخزين لحفظ الملفات التي يتم تنزيلها. اسمح به في إعدادات التطبيق.",
                shadowOf(dialog).getMessage());
        assertEquals("إلغاء", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The positive button must open the app's details page in system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:dz.poste.eccp"), settings.getData());
    }

    @Test
    public void recreateKeepsTheWebViewsHistory() {
        follow(PAGE_A);
        follow(PAGE_B);
        // recreate destroys and rebuilds the activity; going back to PAGE_A shows its history was
        // restored.
        activity = controller.recreate().get();
        activity.onBackPressed();
        assertEquals(PAGE_A, webView().getUrl());
    }
}
