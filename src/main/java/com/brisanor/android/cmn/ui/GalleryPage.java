package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One page of a gallery (GalleryAdapter): an image file decoded off the UI thread and shown in
 * the adapter's scale type.
 */
public class GalleryPage extends FrameLayout {

	private static final Logger logger = LoggerFactory.getLogger(GalleryPage.class);

	protected ImageView mImageView;
	protected BitmapDecodingTask mDecodingTask;

	public GalleryPage(Context context) {
		super(context);
		mImageView = new ImageView(context);
		// Kept until the adapter gives a scale type.
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows the image. It is decoded for the screen, which bounds any gallery frame, whether the
	 * gallery sits in its page frame or full screen.
	 */
	public void configure(ImageVO vo, FrameVO frameVO) {
		// Stops the decode of any earlier image before starting this one.
		clear();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mDecodingTask = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
			@Override
			public void onComplete(Bitmap bitmap) {
				mImageView.setImageBitmap(bitmap);
			}

			@Override
			public void onError(Exception e) {
				// The page stays empty, since clear() removed the earlier image.
				logger.debug("Gallery image not shown: " + e.getMessage());
			}
		}, new Point(dm.widthPixels, dm.heightPixels));
		mDecodingTask.execute(vo.src);
	}

	/**
	 * A null scale type (none set on the adapter) keeps the current one.
	 */
	public void updateImageScaleType(ImageView.ScaleType scaleType) {
		if (scaleType != null) {
			mImageView.setScaleType(scaleType);
		}
	}

	/**
	 * Stops a pending decode and empties the page, so a recycled page never shows its previous
	 * image.
	 */
	public void clear() {
		if (mDecodingTask != null) {
			mDecodingTask.cancelDecode();
			mDecodingTask = null;
		}
		// Runs at once, so the old image never shows while the new one decodes.
		mImageView.setImageDrawable(null);
	}
}
