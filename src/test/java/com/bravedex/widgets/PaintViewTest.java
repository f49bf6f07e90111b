package com.bravedex.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravedex.enumeration.Tool;
import com.bravedex.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sk.brisanor.android.debug.R;

/**
 * Native graphics render real pixels, so getPixel shows what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintViewTest
{
	private PaintView view;
	private Bitmap screen;

	/** One touch event, then a frame, as the screen would draw it. */
	private void touch(int action, float x, float y)
	{
		// Down time and event time are the same; metaState 0.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		view.draw(new Canvas(screen));
	}

	private void stroke(float x0, float y0, float x1, float y1)
	{
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private PaintViewToolBar click(ExampleActivity activity, int tool)
	{
		PaintViewToolBar bar = activity.findViewById(R.id.bravedex_tool_bar);
		assertTrue(bar.findViewById(tool).performClick());
		return bar;
	}

	@Test
	public void toolBarSelectsToolsAndEachToolChangesTheBitmapItsWay()
	{
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		view = activity.findViewById(R.id.bravedex_paint_view);
		// The coordinates used below need at least 240 × 120 px.
		assertTrue(view.getWidth() + "x" + view.getHeight(), view.getWidth() >= 240 && view.getHeight() >= 120);
		screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		PaintViewToolBar bar = activity.findViewById(R.id.bravedex_tool_bar);

		// the anchor picks the first tool: the brush draws its path into the bitmap
		assertEquals(Tool.BRUSH, view.mActualTool);
		assertTrue(bar.findViewById(R.string.bravedex_tool_brush).isSelected());
		view.setBrushColor(Color.RED);
		view.setBrushSize(4);
		// A 4 px line along y = 110 from x = 20 to 180 covers (100, 110) and leaves (200, 60)
		// untouched.
		stroke(20, 110, 180, 110);
		assertEquals(Color.RED, view.canvasBitmap.getPixel(100, 110));
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(200, 60));

		// a rectangle is only previewed on screen while dragging, and kept on release as an outline
		click(activity, R.string.bravedex_tool_rectangle);
		assertEquals(Tool.RECTANGLE, view.mActualTool);
		assertTrue(bar.findViewById(R.string.bravedex_tool_rectangle).isSelected());
		assertFalse(bar.findViewById(R.string.bravedex_tool_brush).isSelected());
		// The rectangle runs from (40, 20) to (120, 90); (40, 55) is on its left edge, and (80,
		// 55) is inside.
		touch(MotionEvent.ACTION_DOWN, 40, 20);
		touch(MotionEvent.ACTION_MOVE, 120, 90);
		// While dragging, the outline is on screen but not yet in the bitmap.
		assertEquals(Color.RED, screen.getPixel(40, 55));
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(40, 55));
		touch(MotionEvent.ACTION_UP, 120, 90);
		// On release the outline is in the bitmap, on the left and bottom edges, with the inside
		// left empty.
		assertEquals(Color.RED, view.canvasBitmap.getPixel(40, 55));
		assertEquals(Color.RED, view.canvasBitmap.getPixel(80, 90));
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(80, 55));

		// choosing another tool draws nothing by itself (no circle round the rectangle's corner)
		click(activity, R.string.bravedex_tool_circle);
		view.draw(new Canvas(screen));
		// (40, 100) is 10 px below the rectangle's corner at (40, 90); a circle drawn there on
		// tool change would mark it.
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(40, 100));

		// the eraser clears a disc round the touch and leaves the rest
		click(activity, R.string.bravedex_tool_eraser);
		assertEquals(Tool.ERASER, view.mActualTool);
		touch(MotionEvent.ACTION_DOWN, 100, 110);
		// The eraser clears at the touch point itself; (30, 110), 70 px away on the same line,
		// keeps its red.
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(100, 110));
		assertEquals(Color.RED, view.canvasBitmap.getPixel(30, 110));
		assertEquals(Color.RED, view.canvasBitmap.getPixel(40, 55));
		touch(MotionEvent.ACTION_UP, 100, 110);

		// "clear" is no selectable tool: it wipes the bitmap and the eraser stays the tool and works
		click(activity, R.string.bravedex_tool_clear);
		assertTrue(bar.findViewById(R.string.bravedex_tool_eraser).isSelected());
		view.draw(new Canvas(screen));
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(40, 55));
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(30, 110));
		// A blue fill makes the eraser's effect visible after the clear.
		view.drawCanvas.drawColor(Color.BLUE);
		touch(MotionEvent.ACTION_DOWN, 100, 60);
		assertEquals(Color.TRANSPARENT, view.canvasBitmap.getPixel(100, 60));
		// (100, 5), 55 px above the touch, stays blue.
		assertEquals(Color.BLUE, view.canvasBitmap.getPixel(100, 5));
	}

	@Test
	public void aReleasedShapeStaysOnScreenAndAWideEraserWaitsOutsideTheView()
	{
		view = new PaintView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 240, 120);
		screen = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
		view.setBrushColor(Color.RED);
		view.setBrushSize(4);
		view.setTool(Tool.LINE);
		touch(MotionEvent.ACTION_DOWN, 20, 60);
		touch(MotionEvent.ACTION_MOVE, 200, 60);
		// The screen is wiped before the release, so the red after it shows the released line is
		// drawn in that frame.
		screen.eraseColor(Color.TRANSPARENT);
		touch(MotionEvent.ACTION_UP, 200, 60);
		assertEquals(Color.RED, screen.getPixel(100, 60));

		// an eraser wider than 50 dp, chosen and not yet touched, leaves the top left corner
		view.drawCanvas.drawColor(Color.BLUE);
		// 30 is the brush size given to the eraser.
		view.setBrushSize(30);
		view.setTool(Tool.ERASER);
		view.draw(new Canvas(screen));
		// (50, 5) is near the top left corner; the eraser must not clear there before any touch.
		assertEquals(Color.BLUE, view.canvasBitmap.getPixel(50, 5));
	}
}
