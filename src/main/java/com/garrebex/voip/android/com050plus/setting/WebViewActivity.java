/*
 * Shows a web page inside a WebView, chosen by the intent's "method" extra: 1 loads target_url or,
 * if present, the static_html extra, and 2 POSTs a form of uniqueID and ReqScreenID to target_url
 * with the navigation buttons hidden. configureWebView attaches WebPageClient, which keeps the
 * back and forward buttons in step with history and logs load errors, and WebProgressClient, which
 * drives the progress bar and the stop button. urlMode is set in onCreate before loading and read
 * by WebPageClient, so button updates happen only for method 1. Any other method value loads
 * nothing.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garrebex.voip.android.sdk050voip.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import app.settings.OssUtil;

import util.Logger;

import app.screen.OssSettings;

public class WebViewActivity extends BasicOssActivity {

    protected static final String LOG_TAG = "WebViewActivity";

    /**
     * True only when method is 1; in POST mode the navigation buttons are hidden and
     * onPageFinished leaves them alone.
     */
    private boolean urlMode;
    private WebView webView;
    private String url;
    /**
     * When non-null, the page is built from this HTML instead of url, and the refresh button
     * reloads it instead of fetching url again.
     */
    private String staticHtml;

    private Button backButton;
    private Button forwardButton;

    /**
     * Must run before the first load in onCreate so both clients receive that load's events.
     */
    private void configureWebView(WebView wv) {
        wv.setWebViewClient(new WebPageClient());
        wv.setWebChromeClient(new WebProgressClient());
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
    }

    /**
     * Encodes the two intent extras as a UTF-8 query string for the POST body. The stream is
     * closed in finally with any close error ignored; an encoding or write failure propagates to
     * onCreate, which logs it and loads nothing.
     */
    private byte[] buildPostData() throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("uniqueID", getIntent().getStringExtra(
                "unique_id")));
        params.add(new BasicNameValuePair("ReqScreenID", getIntent()
                .getStringExtra(
                        "req_screen_id")));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            String parameterString = OssUtil.buildQueryString(params, "UTF-8");
            Logger.debug(LOG_TAG, "parameter=[" + parameterString + "]");
            // StringEntity holds the encoded string as UTF-8 bytes; writing them through the
            // DataOutputStream fills baos, whose contents are returned.
            new StringEntity(parameterString, "UTF-8").writeTo(dos);
            return baos.toByteArray();
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
            }
        }
    }

    private void hideNavButtons() {
        findViewById(R.id.com_wv_btn01).setVisibility(View.INVISIBLE);
        findViewById(R.id.com_wv_btn02).setVisibility(View.INVISIBLE);
        findViewById(R.id.com_wv_btn03).setVisibility(View.INVISIBLE);
        findViewById(R.id.com_wv_btn04).setVisibility(View.INVISIBLE);
    }

    private boolean isUrlMode() {
        return urlMode;
    }

    /**
     * Back and forward start disabled and turn themselves off when tapped, which blocks repeat
     * taps until WebPageClient.onPageFinished re-enables them from the WebView's history.
     */
    private void setupNavButtons() {
        backButton = (Button) findViewById(R.id.com_wv_btn01);
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);

                webView.goBack();
            }
        });

        forwardButton = (Button) findViewById(R.id.com_wv_btn02);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);

                webView.goForward();
            }
        });

        Button button = (Button) findViewById(R.id.com_wv_btn03);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static HTML is loaded as data, so reload() repeats that load; otherwise url is
                // fetched again by GET.
                if (staticHtml == null) {
                    webView.loadUrl(url);
                } else {
                    webView.reload();
                }
            }
        });

        button = (Button) findViewById(R.id.com_wv_btn04);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.stopLoading();
            }
        });
    }

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        // A missing extra defaults to false, giving the plain WEBVIEW code.
        boolean fromAdmin = getIntent().getBooleanExtra("is_come_from_admin_menu", false);
        return fromAdmin ? OssSettings.CommandCode.WEBVIEW_FROM_ADMIN : OssSettings.CommandCode.WEBVIEW;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_wv);
        allowBackKey();

        String title = getIntent().getStringExtra("target_url_title");
        if (title != null) {
            setTitle(title);
        }

        // A missing extra defaults to 1, the GET path.
        int method = getIntent().getIntExtra("method", 1);
        urlMode = (method == 1);

        staticHtml = getIntent().getStringExtra("static_html");
        url = getIntent().getStringExtra("target_url");
        Logger.debug(LOG_TAG, "onCreate: url=[" + url + "]");

        webView = (WebView) findViewById(R.id.com_wv_webview01);
        configureWebView(webView);
        setupNavButtons();

        switch (method) {
            case 1: // GET
                if (staticHtml == null) {
                    webView.loadUrl(url);
                } else {
                    // Null base URL and OssUtil.escapeUrlChars, matching the load repeated in
                    // WebPageClient.onPageFinished.
                    webView.loadDataWithBaseURL(null, OssUtil.escapeUrlChars(staticHtml),
                            "text/html", "utf-8", null);
                }
                break;

            case 2:
                hideNavButtons();
                try {
                    // Both catches only log, so a failed body build leaves the WebView empty with
                    // navigation already hidden.
                    webView.postUrl(url, buildPostData());
                } catch (UnsupportedEncodingException e) {
                    Logger.error(LOG_TAG, "Failed to create form parameter(create StringEntity).", e);
                } catch (IOException e) {
                    Logger.error(LOG_TAG, "Failed to create form parameter(writeTo).", e);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.info(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.info(LOG_TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.info(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.info(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.info(LOG_TAG, "onStop");
        super.onStop();
    }

    private class WebPageClient extends WebViewClient {

        /**
         * Flips on each finish at the start of history while static HTML is set: one such finish
         * loads the HTML again and sets it, the next clears it instead, so these finishes
         * alternate rather than reloading every time.
         */
        private boolean htmlLoaded = false;

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both overloads log the same fields; which one the WebView calls depends on the
            // platform API level.
            Logger.warn(LOG_TAG, "Error occurred in WebView. URL=[" + failingUrl + "],ErrorCode=[" + errorCodeName(errorCode)
                    + "],description=[" + description + "]");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.warn(LOG_TAG, "Error occurred in WebView. URL=[" + request.getUrl().toString() + "],ErrorCode=["
                    + errorCodeName(error.getErrorCode()) + "],description=[" + error.getDescription() + "]");
        }

        /**
         * Turns a WebViewClient ERROR_* constant into its name for the log; any other code yields
         * "Unknown error code".
         */
        private String errorCodeName(int errorCode) {
            switch (errorCode) {
                case ERROR_AUTHENTICATION:
                    return "ERROR_AUTHENTICATION";
                case ERROR_BAD_URL:
                    return "ERROR_BAD_URL";
                case ERROR_CONNECT:
                    return "ERROR_CONNECT";
                case ERROR_FAILED_SSL_HANDSHAKE:
                    return "ERROR_FAILED_SSL_HANDSHAKE";
                case ERROR_FILE:
                    return "ERROR_FILE";
                case ERROR_FILE_NOT_FOUND:
                    return "ERROR_FILE_NOT_FOUND";
                case ERROR_HOST_LOOKUP:
                    return "ERROR_HOST_LOOKUP";
                case ERROR_IO:
                    return "ERROR_IO";
                case ERROR_PROXY_AUTHENTICATION:
                    return "ERROR_PROXY_AUTHENTICATION";
                case ERROR_REDIRECT_LOOP:
                    return "ERROR_REDIRECT_LOOP";
                case ERROR_TIMEOUT:
                    return "ERROR_TIMEOUT";
                case ERROR_TOO_MANY_REQUESTS:
                    return "ERROR_TOO_MANY_REQUESTS";
                case ERROR_UNKNOWN:
                    return "ERROR_UNKNOWN";
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    return "ERROR_UNSUPPORTED_AUTH_SCHEME";
                case ERROR_UNSUPPORTED_SCHEME:
                    return "ERROR_UNSUPPORTED_SCHEME";
                default:
                    return "Unknown error code";
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Skipped in POST mode, where the buttons are hidden.
            if (isUrlMode()) {
                boolean canGoBack = view.canGoBack();
                // Only at the start of history, where canGoBack is false, is the static HTML
                // considered for reloading.
                if (!canGoBack) {
                    if (staticHtml != null && !htmlLoaded) {
                        webView.loadDataWithBaseURL(null, OssUtil.escapeUrlChars(staticHtml),
                                "text/html", "utf-8", null);
                        htmlLoaded = true;
                    } else {
                        htmlLoaded = false;
                    }
                }
                // Re-enables the buttons that disabled themselves on tap, now based on the loaded
                // page's history.
                backButton.setEnabled(canGoBack);
                forwardButton.setEnabled(view.canGoForward());
            }
        }
    }

    private class WebProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.com_wv_pb01);
            Button btn = (Button) findViewById(R.id.com_wv_btn04);

            // At 100 the load is done, so the bar is hidden and stop is disabled; any lower value
            // shows the bar and enables stop. Focus moves into the page after each completed load.
            if (progress == 100) {
                pb.setVisibility(View.GONE);
                btn.setEnabled(false);
                view.requestFocus(View.FOCUS_DOWN);
            } else {
                pb.setVisibility(View.VISIBLE);
                btn.setEnabled(true);
            }
        }
    }
}
