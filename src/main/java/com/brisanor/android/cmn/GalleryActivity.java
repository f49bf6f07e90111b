package com.brisanor.android.cmn;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.adapters.GalleryAdapter;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;

/**
 * Full-screen gallery of a gallery zone (extra "GalleryParcelable"): its images page sideways
 * from the one the zone showed, each with its caption.
 */
public class GalleryActivity extends Activity {

	protected ViewPager mViewPager;
	protected TextView mCaptionTextView;
	protected GalleryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readerfs_gallery_activity);
		mViewPager = (ViewPager) findViewById(R.id.galleryViewPager);
		mCaptionTextView = (TextView) findViewById(R.id.galleryCaptionTextView);

		// The extra must be present, because the result is dereferenced at once.
		GalleryVO data = ((GalleryVO.GalleryParcelable) getIntent().getParcelableExtra("GalleryParcelable")).getData();
		mAdapter = new GalleryAdapter(this, data.frameVO, data.images);
		mAdapter.setItemScaleType(ImageView.ScaleType.FIT_CENTER);
		mViewPager.setAdapter(mAdapter);
		// false jumps straight to the starting image without a scroll animation.
		mViewPager.setCurrentItem(data.currentIndex, false);
		// The listener is attached after setCurrentItem, so the first caption comes from the
		// explicit call below.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showCaption(position);
			}
		});
		showCaption(mViewPager.getCurrentItem());
	}

	protected void showCaption(int position) {
		mCaptionTextView.setText(mAdapter.getDescriptionFromPosition(position));
	}

	@Override
	protected void onDestroy() {
		// The pager hands its pages back to the adapter before the adapter clears them.
		mViewPager.setAdapter(null);
		// The pager lets go of its pages first (see above).
		mAdapter.clear();
		super.onDestroy();
	}
}
