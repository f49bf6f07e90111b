/*
 * Shows a sequence of images full screen and lets a drag pick the visible one. onCreate starts one
 * BitmapDecodingTask per image, sized to the display, and each finished bitmap goes into mBitmaps
 * at its index and appears at once if it is the current image. The touch listener turns drag
 * distance into an index offset from the image shown when the drag began. showImage wraps or
 * clamps that index and swaps the bitmap, and onDestroy cancels the tasks.
 */
package com.brisanor.android.cmn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;

/**
 * Full-screen image sequence of a sequence zone (extra "imageSequenceParcelable"). Dragging along
 * the sequence's direction ("vertical", otherwise horizontal) steps through its images, one step
 * per 1/n of the screen towards the start for the next image; a continuous sequence wraps around
 * at its ends, another one stops there.
 */
public class ImageSequenceActivity extends Activity {

	protected ImageSequenceVO mData;
	protected ImageView mImageView;
	protected Bitmap[] mBitmaps;
	protected BitmapDecodingTask[] mDecodingTasks;
	protected int mIndex;

	private float mDragStart;
	private int mDragStartIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readerfs_image_sequence_activity);
		mImageView = (ImageView) findViewById(R.id.imageSequenceImageView);
		mData = ((ImageSequenceVO.ImageSequenceVOParcelable) getIntent().getParcelableExtra("imageSequenceParcelable")).getData();

		int count = mData.images.size();
		mBitmaps = new Bitmap[count];
		mDecodingTasks = new BitmapDecodingTask[count];
		// Clamps the start index into range: initialIndex 7 with 5 images gives 4, and a negative
		// one gives 0.
		mIndex = Math.max(0, Math.min(mData.initialIndex, count - 1));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		for (int i = 0; i < count; i++) {
			final int index = i;
			mDecodingTasks[i] = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
				@Override
				public void onComplete(Bitmap bitmap) {
					mBitmaps[index] = bitmap;
					if (index == mIndex) {
						mImageView.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onError(Exception e) {
				}
			}, new Point(dm.widthPixels, dm.heightPixels));
			mDecodingTasks[i].execute(mData.images.get(i).src);
		}

		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean vertical = "vertical".equalsIgnoreCase(mData.direction);
				float position = vertical ? event.getY() : event.getX();
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mDragStart = position;
					mDragStartIndex = mIndex;
				} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					// One step is the view's length divided by the image count. A view 1000 px
					// wide with 10 images gives 100 px, so dragging from x=600 to x=350 moves (600
					// - 350) / 100 = 2.5, truncated to 2 images forward.
					float step = (float) (vertical ? v.getHeight() : v.getWidth()) / mBitmaps.length;
					if (step > 0) {
						showImage(mDragStartIndex + (int) ((mDragStart - position) / step));
					}
				}
				return true;
			}
		});
	}

	protected void showImage(int index) {
		int count = mBitmaps.length;
		if (mData.continuous) {
			// The double modulo makes negative indexes wrap too: index -1 with 5 images gives ((-1
			// % 5) + 5) % 5 = 4.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		if (index != mIndex) {
			mIndex = index;
			// If that bitmap is still decoding this shows null; onComplete fills it in once its
			// index matches mIndex.
			mImageView.setImageBitmap(mBitmaps[index]);
		}
	}

	@Override
	protected void onDestroy() {
		for (BitmapDecodingTask task : mDecodingTasks) {
			task.cancelDecode();
		}
		super.onDestroy();
	}
}
