package com.brisanor.android.le.banners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sk.brisanor.android.debug.R;

public class BannerView extends WebView {

    public interface OnBannerListener {
        void onLoadingStarted();

        void onLoadingFailed();

        void onLoadingCompleted();
    }

    /**
     * Milliseconds between page finish and the onDOMReady() call.
     */
    private static final int JAVASCRIPT_LOAD_DELAY = 1000;
    /**
     * Console message prefix for the height report; the text after it is parsed as the height.
     */
    private static final String BANNER_HEIGHT_SCHEMA = "coverpage://banner_height/";

    private OnBannerListener onBannerListener;

    /**
     * HTML last loaded, kept for reload; null before configure and after clear.
     */
    private String mData;

    public BannerView(Context context) {
        super(context);
        init(null, 0);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }


    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Dropping the listener means later console messages or loads notify nobody; clearCache(true)
     * also removes cached files on disk.
     */
    public void clear() {
        if (mData != null) {
            mData = null;
        }

        if (onBannerListener != null) {
            onBannerListener = null;
        }

        clearHistory();
        clearCache(true);
    }

    /**
     * Replays the stored HTML instead of the default reload; does nothing before configure or
     * after clear.
     */
    @Override
    public void reload() {
        if (mData != null && mData.length() > 0) {
            load(mData);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configure(String bannerScriptString, OnBannerListener onBannerListener) {
        this.onBannerListener = onBannerListener;
        setBackgroundColor(0x00000000);
        setScrollContainer(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new BannerWebViewChromeClient());
        setWebViewClient(new BannerWebViewClient());
        // The script is substituted into the html_banner string resource as its format argument.
        mData = getResources().getString(R.string.html_banner, bannerScriptString);
        load(mData);
    }

    protected void load(String data) {
        if (onBannerListener != null) {
            onBannerListener.onLoadingStarted();
        }

        loadDataWithBaseURL("", data, "text/html", "utf-8", null);
    }

    /**
     * Starts hidden; only a valid height report makes it visible.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        setVisibility(View.GONE);
    }

    protected WebView instantiateWebView() {
        return new WebView(getContext());
    }

    @SuppressLint("DefaultLocale")
    private class BannerWebViewChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message();
            if (msg.contains(BANNER_HEIGHT_SCHEMA)) {
                String value = msg.substring(BANNER_HEIGHT_SCHEMA.length());
                int bannerHeight = 0;//default height is 0
                try {
                    bannerHeight = Integer.valueOf(value);
                } catch (Exception e) {

                }

                if (bannerHeight > 20) {
                    if (onBannerListener != null) {
                        onBannerListener.onLoadingCompleted();
                    }
                    setVisibility(View.VISIBLE);
                } else {//Height is very small - invalid
                    if (onBannerListener != null) {
                        onBannerListener.onLoadingFailed();
                    }
                    setVisibility(View.GONE);
                }
            }

            return true;
        }
    }

    private class BannerWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Handler handler = new Handler();
            // onDOMReady() in the page is called JAVASCRIPT_LOAD_DELAY (1000 ms) after the page
            // finishes loading. The height report is expected to come from that call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:onDOMReady()");
                }
            }, JAVASCRIPT_LOAD_DELAY);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is handed to an external ACTION_VIEW activity. Returning true keeps
            // the banner WebView on its own page, also when no app handles the link.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            if (!(getContext() instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
