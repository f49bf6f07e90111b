/*
 * Feeds a ViewPager one ImageView per preview in the list given to the constructor, decoding each
 * preview's stored bytes into a bitmap when its page is created. The page view itself is the key
 * object the pager keeps, which is why isViewFromObject compares by identity and destroyItem
 * removes that same view.
 */
package com.brisanor.android.le.ui.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanor.android.le.models.database.PublicationPreview;

import java.util.List;

/**
 * Pages of the preview dialog: one image per stored preview of a publication.
 */
public class PreviewsPagerAdapter extends PagerAdapter {
	private final List<PublicationPreview> mPreviews;
	private final Context mContext;

	public PreviewsPagerAdapter(List<PublicationPreview> previews, Context context) {
		mPreviews = previews;
		mContext = context;
	}

	/**
	 * Null when no preview is at that position.
	 */
	public PublicationPreview getItemFromPosition(int position) {
		// The bounds check lets callers pass any position, such as -1 or the count, and get null
		// instead of an exception.
		return (position >= 0 && position < mPreviews.size()) ? mPreviews.get(position) : null;
	}

	@Override
	public int getCount() {
		return mPreviews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The preview's image is stored as PNG bytes
		byte[] image = mPreviews.get(position).getImage();
		// A preview without bytes still gets an empty page, so pages stay in line with list
		// positions; undecodable bytes also leave the view empty.
		if (image != null) {
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		}
		// The pager only shows views added to the container here.
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
