/*
 * Hosts a WebView inside an inner FrameLayout that fills this layout, and exposes that inner
 * layout so other views can be stacked with the page. init builds the view tree once at
 * construction, turns on JavaScript and installs a WebViewClient that forwards each finished page
 * load to an optional OnWebViewListener. setLoadUrl loads its URL at once, since the WebView
 * exists from construction on.
 */
package com.bravedex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class WebPaintView extends FrameLayout{

    private final String DEFAULT_HOME_URL = "http://paint-home.example";
    /**
     * Only stored and returned by this class; setLoadUrl is the method that starts a load.
     */
    private String mHomeUrl = DEFAULT_HOME_URL;
    private String mLoadUrl;

    private OnWebViewListener mWebViewCallback;
    public static interface OnWebViewListener {
        void onPageFinished(WebView view, String url);
    }

    protected WebView mWebView;
    protected FrameLayout mContent;

    public WebPaintView(Context context) {
        super(context);
        init(null, 0);
    }

    public WebPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WebPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    public void setOnWebViewListener(OnWebViewListener webViewCallback) {
        this.mWebViewCallback = webViewCallback;
    }

    public String getHomeUrl() {
        return mHomeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.mHomeUrl = homeUrl;
    }

    public String getLoadUrl() {
        return mLoadUrl;
    }

    public void setLoadUrl(String loadUrl) {
        this.mLoadUrl = loadUrl;
        if (mWebView != null) {
            mWebView.loadUrl(mLoadUrl);
        }
    }

    /**
     * Children added to this FrameLayout stack above the WebView, which was added to it first.
     */
    public FrameLayout getContentView() {
        return mContent;
    }

    protected void init(AttributeSet attrs, int defStyle) {

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        // create and register content layout
        mContent = new FrameLayout(getContext());
        // Index getChildCount() appends mContent after any existing children, and the shared
        // MATCH_PARENT params make it fill this view.
        addView(mContent,getChildCount(),params);

        // create and register web view
        mWebView = new WebView(getContext());
        mContent.addView(mWebView, params);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // The client reads mWebViewCallback each time a page finishes, so a listener set after
        // construction still receives later loads; onReceivedError adds nothing beyond the default
        // behaviour.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mWebViewCallback != null) {
                    mWebViewCallback.onPageFinished(view, url);
                }
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The WebView is placed at the origin of mContent with this view's own width and height,
        // so it covers the whole area whatever size mContent was given.
        int w = right - left;
        int h = bottom - top;

        if (mWebView != null) {
            mWebView.layout(0, 0, w, h);
        }
    }

}
