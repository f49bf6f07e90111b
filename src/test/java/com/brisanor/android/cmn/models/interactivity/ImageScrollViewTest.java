package com.brisanor.android.cmn.models.interactivity;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.publication.ContentSizeVO;
import com.brisanor.android.cmn.models.publication.FrameVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageScrollViewTest
{
	private static void drag(ImageScrollView v, int dx, int dy)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
	}

	/** A 480x720 content in a 320x240 frame, shown twice as large, scrolls along the set directions within it. */
	@Test
	public void scrollsAlongItsDirectionsWithinItsContent()
	{
		ScrollViewVO vo = new ScrollViewVO(1, 1, 1, "strip", true, true);
		vo.frameVO = new FrameVO(0, 0, 320, 240);
		vo.contentSizeVO = new ContentSizeVO();
		vo.contentSizeVO.width = 480;
		vo.contentSizeVO.height = 720;
		ImageScrollView view = new ImageScrollView(RuntimeEnvironment.getApplication());
		view.configure(vo);
		view.setScrollDirection(2);
		view.layout(0, 0, 640, 480);

		drag(view, -200, -300);
		assertEquals(0, view.getScrollX());
		assertEquals(300, view.getScrollY(), 30);
		drag(view, 0, -2000);
		assertEquals(960, view.getScrollY());
		drag(view, 0, 5000);
		assertEquals(0, view.getScrollY());

		view.setScrollDirection(1 | 2);
		drag(view, -1000, -100);
		assertEquals(320, view.getScrollX());
		view.clear();
		assertEquals(0, view.getScrollX() + view.getScrollY());
	}
}
