package com.brisanor.android.cmn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser for a link (extra "url"): the pages it leads to open in it too, and Back goes
 * back through them before it closes.
 */
public class WebViewActivity extends Activity {

	protected WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readerfs_web_view_activity);
		mWebView = (WebView) findViewById(R.id.webViewActivityWebView);
		// JavaScript is turned on for every page loaded here, including pages reached by links.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links in this WebView instead of handing them to a
		// browser app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and leaves the activity only when there is none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity finishes its own teardown.
		mWebView.destroy();
		super.onDestroy();
	}
}
