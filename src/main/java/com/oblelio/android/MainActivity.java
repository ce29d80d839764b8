/*
 * Hosts one WebView that loads a fixed storefront site; an intent extra "target_url" replaces the
 * start page only if its scheme matches and its host is the same or a subdomain. A logo image
 * covers startup: the first page start hides the WebView, and each page finish removes the logo
 * and shows it. Back presses walk WebView history before leaving, and lifecycle methods record
 * start-trace times before calling super.
 */
package com.oblelio.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds "show" until the first page finishes, then "hide", so later navigations never hide the
     * WebView again.
     */
    String ShowOrHideWebViewInitialUse = "show";

    private WebView jtWebView;
    private ImageView jtLogoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // For startup tracing and crash reporting
        AppStartTrace.setLauncherActivityOnCreateTime("com.oblelio.android.MainActivity");
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // For WebView
        setContentView(R.layout.activity_main);
        jtWebView = (WebView) findViewById(R.id.jtWebView);
        jtLogoImage = (ImageView) findViewById(R.id.jtLogoImage);
        jtWebView.setWebViewClient(new CustomWebViewClient());
        // Appends a token to the default user agent instead of replacing it.
        jtWebView.getSettings().setUserAgentString(jtWebView.getSettings().getUserAgentString() + " JTAppAndroid/182");
        jtWebView.getSettings().setJavaScriptEnabled(true);
        jtWebView.getSettings().setDomStorageEnabled(true);
        jtWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        String targetUrl = "https://storefront.example/";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String overrideTargetUrl = extras.getString("target_url");
            if (overrideTargetUrl != null && isSameSiteUrl(overrideTargetUrl, targetUrl)) {
                targetUrl = overrideTargetUrl;
            }
        }
        jtWebView.loadUrl(targetUrl);
    }

    private static boolean isSameSiteUrl(String url, String baseUrl) {
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        String host = uri.getHost();
        String baseHost = base.getHost();
        // A relative or schemeless string has no host or scheme and is rejected; the scheme
        // comparison ignores case.
        if (host == null || baseHost == null || uri.getScheme() == null
                || !uri.getScheme().equalsIgnoreCase(base.getScheme())) {
            return false;
        }
        // Lowercasing with Locale.US keeps the host comparison independent of the device locale,
        // such as Turkish dotted and dotless i.
        host = host.toLowerCase(Locale.US);
        baseHost = baseHost.toLowerCase(Locale.US);
        return host.equals(baseHost) || host.endsWith("." + baseHost);
    }

    // Back button handler:
    @Override
    public void onBackPressed() {
        if(jtWebView.canGoBack()) {
            jtWebView.goBack();
        } else {
            super.onBackPressed();
            // Exits the activity.
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // For logo image:
            if (ShowOrHideWebViewInitialUse.equals("show")) {
                // Hidden but still laid out, so the page loads behind the logo until
                // onPageFinished.
                view.setVisibility(View.INVISIBLE);
            }
        }
        public void onPageFinished(WebView view, String url) {
            ShowOrHideWebViewInitialUse = "hide";
            jtLogoImage.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.oblelio.android.MainActivity");
        super.onResume();
    }
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.oblelio.android.MainActivity");
        super.onStart();
    }

}
