/*
 * Hosts one WebView that shows the portal page with JavaScript enabled, and adds a progress bar,
 * pull-to-refresh, a two-press exit on back, and file downloads. Page loads drive the progress bar
 * through the WebView and Chrome clients, and a finished page hides it, stops the refresh spinner
 * and flushes cookies. Downloads go through the system DownloadManager with the page's cookies.
 * When storage permission is missing, the download is parked in three fields until the permission
 * result arrives. User-facing text is looked up in the language named by the site's locale cookie,
 * and WebView history survives recreation through the saved instance state.
 */
package dz.poste.eccp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends AppCompatActivity {

    /**
     * Start page. onBackPressed compares the current address with this and with baseUrl to decide
     * when back stops navigating and starts the exit sequence.
     */
    String url = "https://portal.example/?webViewToken=YOUR_WEBVIEW_TOKEN";
    String baseUrl = "https://portal.example/";

    WebView webView;
    Toast backToast;
    ProgressBar progressBar;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Download held while storage permission is requested. The three fields are set together in
     * onDownloadStart and cleared together once onRequestPermissionsResult starts the download.
     */
    private String downloadUrl, contentDisposition, mimetype;
    /**
     * True for 2000 ms after a back press that would leave the app; a second press in that window
     * finishes the activity.
     */
    private boolean isBackPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        webView = findViewById(R.id.wv);

        // Needs the WebView found above, so it must run after findViewById.
        initWebView();

        // Runs after initWebView, so the saved history is applied to the already configured
        // WebView.
        if (savedInstanceState != null) {
            //restore the instance state
            webView.restoreState(savedInstanceState.getBundle("webViewState"));
        }
    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        progressBar = findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // The link is loaded in this WebView, and returning false lets the WebView go on
                // handling it rather than passing it to another app.
                view.loadUrl(request.getUrl().toString());
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                return false;
            }

            //Hide loader once the page has loaded
            public void onPageFinished(WebView view, String url) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                // Ends a pull-to-refresh started in onRefresh.
                mySwipeRefreshLayout.setRefreshing(false);
                // Writes the cookie store to storage, so cookies set by the page, including the
                // locale cookie read later, persist.
                CookieManager.getInstance().flush();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Reads the WebView's own progress (0 to 100) rather than the callback argument;
                // both describe the same load.
                progressBar.setProgress(webView.getProgress());
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Before Android M hasWritePermission is always true, so the download starts at
                // once. Otherwise the arguments are kept so the permission result can start it
                // later. A second download before then overwrites the first.
                if (!hasWritePermission()) {
                    // Keep the download for when the permission is granted
                    downloadUrl = url;
                    MainActivity.this.contentDisposition = contentDisposition;
                    MainActivity.this.mimetype = mimetype;
                    requestWritePermission();
                } else
                    startDownload(url, contentDisposition, mimetype);
            }
        });

        // Lookup the swipe container view
        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);

        // Reload shows the bar, and onPageFinished later hides it and the spinner.
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                progressBar.setVisibility(View.VISIBLE);
                webView.reload();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Steps back only when there is history and the current page is neither the start address
        // nor the bare base address; on those two pages back counts as a request to leave.
        if (webView.canGoBack() && !webView.getUrl().equals(url) && !webView.getUrl().equals(baseUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            webView.goBack();
        } else {
            // Exit needs two presses within 2000 ms. The first press shows a toast in the cookie's
            // language and arms the flag.
            if (isBackPressedOnce) {
                if (backToast != null) {
                    // Removes the hint toast so it does not stay on screen after the activity
                    // closes.
                    backToast.cancel();
                }
                finish();
            } else {
                backToast = Toast.makeText(
                        MainActivity.this,
                        Utils.getString(
                                this,
                                Utils.getCookie(webView.getUrl(), "locale"),
                                R.string.press_back_again
                        ),
                        Toast.LENGTH_SHORT
                );
                backToast.show();
                isBackPressedOnce = true;
                // The Handler is created on the main thread, so the reset runs there; a press
                // after 2000 ms starts the sequence again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isBackPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Example: "attachment; filename=\"report.pdf\"" splits into "attachment" and "
     * filename=\"report.pdf\"". The second part matches, the quotes are stripped, and report.pdf
     * is returned. A null header throws inside the try and falls through to URLUtil.guessFileName.
     */
    private String getFilename(String url, String contentDisposition, String mimetype) {
        //Get the file name from the content disposition, else guess it
        try {
            String[] values = contentDisposition.split(";");
            for (String value : values) {
                if (value.contains("=") && value.split("=")[0].trim().equals("filename")) {
                    String name = value.split("=")[1].replace("\"", "");
                    // Keeps only what follows the last slash or backslash, so "a/b\\c.txt" becomes
                    // "c.txt" and the name carries no directory parts.
                    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                    if (!name.trim().isEmpty() && !name.trim().equals(".") && !name.trim().equals("..")) {
                        return name;
                    }
                    // Only the first filename parameter is considered. If it is empty, "." or
                    // "..", the loop stops and the name is guessed instead.
                    break;
                }
            }
        } catch (Exception e) {
        }
        return URLUtil.guessFileName(url, contentDisposition, mimetype);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results: keep the pending download
        if (grantResults.length == 0) return;

        // A denial opens the settings dialog, and the parked download stays in the fields until a
        // later grant.
        if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            showPermissionDialog();

        // Permission granted
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Start the pending download, if any
            if (downloadUrl != null) {
                startDownload(downloadUrl, contentDisposition, mimetype);
                // Clearing the fields stops a later grant from downloading the same file again.
                downloadUrl = null;
                contentDisposition = null;
                mimetype = null;
            }
        }
    }

    private boolean hasWritePermission() {
        // Runtime permission checks exist only from API 23 (M); earlier versions grant manifest
        // permissions at install time.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request the permission to save attachments
     */
    private void requestWritePermission() {
        // onRequestPermissionsResult reads grantResults[0] without checking this request code.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
        );
    }

    /**
     * Starts the download by using DownloadManager
     *
     * @param url                 the url
     * @param contentDisposition  the content disposition
     * @param mimetype            the mime type
     */
    private void startDownload(String url, String contentDisposition, String mimetype) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Sends the WebView's cookies for this address, so a download behind a login uses the same
        // session.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        String filenameDownload = getFilename(url, contentDisposition, mimetype);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves to the public Downloads folder under the name from getFilename. DownloadManager
        // runs the transfer in the background and keeps a notification once it completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filenameDownload);
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // The message language follows the locale cookie of the page on screen, or the device
        // language when there is none.
        String cookieLocale = Utils.getCookie(webView.getUrl(), "locale");
        Toast.makeText(
                getApplicationContext(),
                Utils.getString(
                        this,
                        cookieLocale,
                        R.string.downloading
                ),
                Toast.LENGTH_SHORT
        ).show();
        // Hides the bar that the link click showed, since this load became a download.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save the instance state
        Bundle webViewBundle = new Bundle();
        // Stores the back/forward list under "webViewState", the key that onCreate and
        // onRestoreInstanceState read.
        webView.saveState(webViewBundle);
        outState.putBundle("webViewState", webViewBundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs on recreation after onCreate has already restored the same bundle.
        webView.restoreState(savedInstanceState.getBundle("webViewState"));
    }

    /**
     * Shown after a denial. The positive button opens this app's system settings page, where
     * storage access can be granted by hand.
     */
    private void showPermissionDialog() {
        String cookieLocale = Utils.getCookie(webView.getUrl(), "locale");
        new AlertDialog
                .Builder(this)
                .setMessage(
                        Utils.getString(
                                getApplicationContext(),
                                cookieLocale,
                                R.string.allow_write_permission
                        )
                )
                .setNegativeButton(
                        Utils.getString(
                                getApplicationContext(),
                                cookieLocale,
                                R.string.cancel
                        ),
                        null
                )
                .setPositiveButton(
                        Utils.getString(
                                getApplicationContext(),
                                cookieLocale,
                                R.string.allow
                        ),
                        (dialog, which) -> {
                            // Jump to system -> permissions page
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package:" scheme points the settings screen at this app.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                )
                .show();
    }

}
