package com.bravedex.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

public class VideoSeekBar extends SeekBar {

	protected float[] mPositions = null; 

	public static final int MARKER_HEIGHT = 6;
	public static final int MARKER_SIZE = 2;

	public VideoSeekBar(Context context) {
		super(context);
	}

	public VideoSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawAdMarkers(float[] positions) {
		mPositions = positions;
		invalidate();
	}

	protected synchronized void onDraw(Canvas canvas) {
		// The markers are drawn before the bar itself so the progress drawable paints over them.
		if (mPositions != null && mPositions.length > 0)
			drawMarkers(canvas, mPositions);

		super.onDraw(canvas);
	}

	protected void drawMarkers(Canvas canvas, float[] positions) {
		Drawable d = getProgressDrawable();
		Rect progressRect = d.getBounds();

		Paint markerPaint = new Paint();
		markerPaint.setColor(Color.WHITE);

		// The track spans the width inside the padding, which is where the thumb's centre moves
		// too, so a fraction from 0 to 1 covers the full track.
		int available = getWidth() - getPaddingLeft() - getPaddingRight();

		int markerSize = MARKER_SIZE;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// The 2 dp width and 6 dp height become pixels: at density 3 that is 6 px by 18 px.
		markerSize = (int) (markerSize * dm.density);
		int markerHeight = (int) (MARKER_HEIGHT * dm.density);

		for (float pos : positions) {
			if (pos < 0) {
				continue;
			}

			// Positions are fractions of the track: with 500 px available, 0.5 puts the marker's
			// left edge at 250 px past the left padding. Negative positions are skipped. The bar
			// draws its track shifted by the left and top padding, and so are the markers.
			float left = getPaddingLeft() + pos * available;
			float right = left + markerSize;
			float top = getPaddingTop() + progressRect.top;
			canvas.drawRect(left, top, right, top + markerHeight, markerPaint);
		}
	}
}
