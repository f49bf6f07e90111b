/*
 * Shows web content in a WebView laid out at full size behind the zone's other children. The
 * content is either a local folder's index.html or the data's URL as it stands. configure adds and
 * loads the WebView; clear unsets its client, removes and destroys it, cancels image decoding and
 * removes the fallback image. For non-interactive data, WebView touches go to the zone's gesture
 * detector, and its listener posts taps on the EventBus as page single- and double-tap events. A
 * separate path shows a fallback image: for external content, a built-in drawable that opens the
 * in-app browser when a network is connected, or, for local content, an alt.png decoded off the
 * main thread.
 */
package com.brisanor.android.cmn.ui.zones;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.WebViewActivity;
import com.brisanor.android.cmn.events.PageDoubleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

import de.greenrobot.event.EventBus;

import java.io.File;

public class WebZoneView extends ZoneView{
	
	protected WebView mWebView;
	protected ImageView mAlternateImage;
	protected AlternateImageDecodingTask mTask;
		
	/**
	 * Returns null when no data is set or the data is not a WebViewVO.
	 */
	protected WebViewVO getWebViewData(){
		return getData() != null && (getData() instanceof WebViewVO) ? (WebViewVO) getData() : null;
	}
	
	public WebZoneView(Context context) {
		super(context);
	}
	
	@Override
	public void configure(IEntry data, FrameVO frameVO) {
		super.configure(data, frameVO);
		addWebView();
	}
	
	@Override
	public void clear() {
		super.clear();
		
		// The client is unset and the view removed before destroy. The decode task is cancelled so
		// that its result never reaches the removed image.
		if(mWebView != null){
			mWebView.setWebViewClient(null);
			removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		
		if(mTask != null){
			mTask.cancel(true);
			mTask = null;
		}
		
		if(mAlternateImage != null){
			mAlternateImage.setImageBitmap(null);
			removeView(mAlternateImage);
			// Drops the click listener that opens the in-app browser for the external fallback
			// image.
			setOnClickListener(null);
		}
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void addWebView(){
		if(mWebView == null){
			mWebView = new WebView(getContext());
		}
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		addView(mWebView, 0, lp);
		
		mWebView.setWebViewClient(new MWebViewClient());
		mWebView.setBackgroundColor(0);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setInitialScale(100);
		
		// Non-interactive pages get a touch listener that consumes every touch, so links and
		// scrolling in the page never see them.
		if(!getWebViewData().interactive){
			mWebView.setOnTouchListener(mWebViewTouchListener);
		}
		
		String url = getUrl();
		mWebView.loadUrl(url);
		mWebView.requestFocus();
	}
	
	protected String getUrl(){
		String url = getWebViewData().url;
		if(!getWebViewData().external){
			File f = new File(url + "/index.html");
			if(f.exists()){
				url = "file://" + f.getAbsolutePath();
			}
		}
		
		return url;
	}
	
	protected void showAlternateImageIfApplicable(){
		if(getWebViewData().external){
			ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// The external fallback image is only set up while a network is connected; a click on
			// the zone then opens getUrl in WebViewActivity.
			if(ni != null && ni.isConnected()){
				setupAlternateImage();
				mAlternateImage.setImageResource(R.drawable.webview_alternate_image);
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openInternalBrowser();
					}
				});
			}
		}else{
			String url = getAlternateImagePath();
			if(url != null){
				setupAlternateImage();
				decodeAlternateImageAsync(url);
			}
		}
	}
	
	/**
	 * The image is top-centered with a 10 px top margin; it is appended after the WebView, so it
	 * draws above it.
	 */
	protected void setupAlternateImage(){
		if(mAlternateImage == null){
			mAlternateImage = new ImageView(getContext());
		}
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		lp.topMargin = 10;
		addView(mAlternateImage, lp);
	}
	
	/**
	 * Any earlier decode is cancelled before a new one starts, so only the latest path delivers
	 * its bitmap.
	 */
	protected void decodeAlternateImageAsync(String url){
		if(mTask != null){
			mTask.cancel(true);
		}
		
		mTask = new AlternateImageDecodingTask();
		mTask.execute(url);
	}
	
	/**
	 * Returns the absolute path of alt.png in the local folder, or null for external data or when
	 * the file does not exist.
	 */
	protected String getAlternateImagePath(){
		String url = getWebViewData().url;
		if(!getWebViewData().external){
			File f = new File(url + "/alt.png");
			if(f.exists()){
				return f.getAbsolutePath();
			}
		}
		
		return null;
	}
	
	protected void openInternalBrowser(){
		Intent intent = new Intent(getContext(), WebViewActivity.class);
		intent.putExtra("url", getUrl());
		getContext().startActivity(intent);
	}
	
	//---------------------------------------------------------------------------------------------------
	// CLASSES
	//---------------------------------------------------------------------------------------------------
	private class MWebViewClient extends WebViewClient{
		/**
		 * Returning false lets the WebView load each link itself rather than handing it off to
		 * another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	}
	
	@Override
	protected int getDoubleIconResources() {
		return R.drawable.swipe_icon_double;
	}
	
	@Override
	protected int getNormalIconResources() {
		return R.drawable.swipe_icon;
	}
	
	@Override
	protected void layoutIcon(int width, int height) {
		super.layoutIcon(width, height);
		if (mIconView != null) {
			// Anchors the icon to the bottom-right corner of the zone.
			mIconView.setX(width - mIconSize.x);
			mIconView.setY(height - mIconSize.y);
		}
	}
	
	@Override
	protected GestureDetector.OnGestureListener instantiateGestureListener() {
		return new WebZoneView.WebZoneViewGestureListener();
	}
	
	private class WebZoneViewGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			EventBus.getDefault().post(new PageSingleTapEvent(e, WebZoneView.this));
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e){
			EventBus.getDefault().post(new PageDoubleTapEvent(e, WebZoneView.this));
			return true;
		}
	}
	
	/**
	 * Decodes with the zone's mSampleRate as inSampleSize, so a rate of 2 halves the width and the
	 * height. Cancellation is checked before and after decoding; a bitmap decoded after a cancel
	 * is recycled, and null is returned.
	 */
	private class AlternateImageDecodingTask extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap b;
			
			if(isCancelled()){
				b = null;
			}else{				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = mSampleRate;
				String url = params[0];
				if(url == null){
					b = null;
				}else{
					b = BitmapFactory.decodeFile(url, opts);
					if(isCancelled()){
						if(b != null){
							b.recycle();
						}
						b = null;
					}
				}
			}
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread and only for tasks that were not cancelled; a null result
			// clears the image.
			mAlternateImage.setImageBitmap(result);
		}
	}
	
	
	/**
	 * Feeds each touch to the zone's gesture detector and returns true, so the WebView itself
	 * never receives the touch.
	 */
	private OnTouchListener mWebViewTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			gestureDetectorOnTouchEvent(ev);
			return true;
		}
	};
	
}
