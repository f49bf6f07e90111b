package com.bravedex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bravedex.enumeration.Tool;
import com.bravedex.interfaces.IPaintView;

/**
 * Strokes are drawn into an off-screen bitmap owned by this view; onDraw copies that bitmap to the
 * screen and then draws a live preview of the shape in progress on top.
 */
public class PaintView extends View implements IPaintView {

    private final int DEFAULT_BRUSH_COLOR = Color.BLACK;
    private final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
    private final int DEFAULT_ERASER_RADIUS = 50;
    private final int MIN_ERASER_RADIUS = 20;
    private final int ERASER_RADIUS_GAIN = 2;
    private final int ERASER_BRUSH_SIZE = 1;
    public final int MIN_BRUSH_SIZE = 1;
    public final int MAX_BRUSH_SIZE = 1000;
    private final Paint.Style DEFAULT_PAINT_STYLE = Paint.Style.FILL;

    private int eraserRadius = DEFAULT_ERASER_RADIUS;
    private int brushSize = MIN_BRUSH_SIZE;
    private int brushColor = DEFAULT_BRUSH_COLOR;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private Paint.Style paintStyle = DEFAULT_PAINT_STYLE;

    protected Path drawPath = new Path();

    protected Paint drawPaint;
    protected Paint canvasPaint;
    // canvas for drawing
    protected Canvas drawCanvas;
    // canvas bitmap for drawing
    protected Bitmap canvasBitmap;
    // helper bool telling if we're erasing
    protected boolean erase;
    protected Tool mActualTool = Tool.BRUSH;
    protected boolean mEraseAllFlag = false;
    protected int motionEventAction;
    protected PointF touchPoint = new PointF();
    protected PointF mDownPoint;

    public PaintView(Context context) {
        super(context);
        init(null, 0);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    public int getMaxBrushSize() {
        return MAX_BRUSH_SIZE;
    }

    @Override
    public int getMinBrushSize() {
        return MIN_BRUSH_SIZE;
    }

    @Override
    public void setBrushSize(int size){
        // Clamps to the range 1 to 1000 dp. The stroke width is converted to pixels, so 10 gives
        // 20 px on a screen with density 2.0.
        brushSize = Math.min(MAX_BRUSH_SIZE, Math.max(MIN_BRUSH_SIZE, size));
        drawPaint.setStrokeWidth(makeEquivalentPixels(brushSize));
    }

    @Override
    public int getBrushSize(){
        return brushSize;
    }

    @Override
    public void setBrushColor(int color) {
        brushColor = color;
        drawPaint.setColor(brushColor);
    }

    @Override
    public int getBrushColor() {
        return brushColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setPaintStyle(Paint.Style style) {
        paintStyle = style;
    }

    @Override
    public void setErase(boolean isErase) {
        erase = isErase;

        // CLEAR mode turns every pixel the paint touches transparent, so the eraser shows the
        // background colour through the bitmap instead of painting over it.
        if (erase) {
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawPaint.setStyle(Paint.Style.FILL);
            // Moves the touch point off the top edge, so the eraser circle drawn on the next frame
            // is not visible until a real touch arrives.
            resetTouchPoint();
        } else {
            drawPaint.setXfermode(null);
            drawPaint.setStyle(Paint.Style.STROKE);
        }
    }

    public void eraseAll() {
        setErase(true);
        // The flag is consumed in onDraw. That is the only place the clear is done, and it needs
        // setErase(true) to have put the CLEAR mode on drawPaint first.
        mEraseAllFlag = true;
        invalidate();
    }

    @Override
    public void setTool(Tool tool) {
        // Every tool except ERASER turns erasing off, so switching tool also restores the normal
        // stroke paint.
        if (tool.equals(Tool.ERASER)) {
            setErase(true);
        } else {
            setErase(false);
        }
        // The last shape is done: a new tool starts with no press to draw a shape from.
        mDownPoint = null;
        mActualTool = tool;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Runs before the switch, so an event that returns false still moves the touch point.
        updateTouchPoint(event.getX(), event.getY());

        // respond to down, move and up events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Kept so circle, rectangle and line can be drawn from the press position to the
                // current finger position.
                mDownPoint = new PointF(event.getX(), event.getY());
                actionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                actionMove();
                break;
            case MotionEvent.ACTION_UP:
                actionUp();
                break;
            default:
                return false;
        }

        // Recorded after handling so onDraw can tell a finished gesture (ACTION_UP) from one still
        // in progress.
        motionEventAction = event.getAction();

        // redraw
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void init(AttributeSet attrs, int defStyle) {


        // Set up the default drawing paint
        drawPaint = makePaint(brushSize, brushColor);


        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // view given size
        if (canvasBitmap == null) {
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(canvasBitmap);
        }
    }

    // TOUCH EVENTS
    protected void actionDown() {
        drawPath.moveTo(touchPoint.x, touchPoint.y);
    }

    protected void actionMove() {
        drawPath.lineTo(touchPoint.x, touchPoint.y);
    }

    protected void actionUp() {
        // Clearing the path on release keeps finished brush strokes from being redrawn. They
        // already live in the bitmap.
        drawPath.reset();
    }

    // METHODS FOR DRAWING TOOLS
    protected void drawCircle(Canvas canvas){
        if(mDownPoint != null) {
            // The radius is the horizontal distance only. Dragging straight down gives a radius of
            // 0.
            float radius = Math.abs(touchPoint.x - mDownPoint.x);
            canvas.drawCircle(mDownPoint.x, mDownPoint.y, radius, drawPaint);
        }
    }

    protected void drawRectangle(Canvas canvas){
        if(mDownPoint != null) {
            float l = mDownPoint.x;
            float t = mDownPoint.y;
            float r = touchPoint.x;
            float b = touchPoint.y;

            // Sorts the corners so that left is less than right and top is less than bottom,
            // whichever way the user dragged.
            if (l < r) {
                l = mDownPoint.x;
                r = touchPoint.x;
            } else {
                float pom = r;
                r = l;
                l = pom;
            }

            if (t < b) {
                t = mDownPoint.y;
                b = touchPoint.y;
            } else {
                float pom = t;
                t = b;
                b = pom;
            }

            canvas.drawRect(l, t, r, b, drawPaint);
        }
    }

    protected void drawLine(Canvas canvas){
        if(mDownPoint != null) {
            canvas.drawLine(mDownPoint.x, mDownPoint.y, touchPoint.x, touchPoint.y, drawPaint);
        }
    }

    protected void updateTouchPoint(float x, float y) {
        touchPoint.set(x, y);
    }

    protected void resetTouchPoint(){
        // Gives x = r and y = -r in pixels, which places the eraser circle just above the view; r
        // grows with the eraser's own radius (twice the brush size) so the circle stays outside.
        int radius = Math.max(eraserRadius, brushSize * ERASER_RADIUS_GAIN);
        updateTouchPoint(makeEquivalentPixels(radius), -makeEquivalentPixels(radius));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawBackground(canvas);

        // canvasBitmap is created in onSizeChanged, so onDraw relies on the view having been laid
        // out before it draws.
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);

        if (erase) {

            // Erasing happens in the bitmap itself. The outline drawn next goes only to the
            // screen, as a cursor.
            drawErasers(drawCanvas, drawPaint);

            drawEraserStroke(canvas);
        } else if (mActualTool.equals(Tool.BRUSH))
            drawPath(drawCanvas);
        else if (mActualTool.equals(Tool.CIRCLE)) {
            // On release the shape is committed to the bitmap. Until then it is drawn only on the
            // screen canvas, so each frame replaces the previous preview. It is drawn on the screen
            // on release too, as the bitmap went to the screen before the commit.
            if(motionEventAction == MotionEvent.ACTION_UP) {
                drawCircle(drawCanvas);
            }
            drawCircle(canvas);
        }
        else if (mActualTool.equals(Tool.RECTANGLE)) {
            if(motionEventAction == MotionEvent.ACTION_UP) {
                drawRectangle(drawCanvas);
            }
            drawRectangle(canvas);
        }
        else if (mActualTool.equals(Tool.LINE)) {
            if(motionEventAction == MotionEvent.ACTION_UP) {
                drawLine(drawCanvas);
            }
            drawLine(canvas);
        }

        // drawPaint still carries CLEAR mode here, so filling the whole view wipes the bitmap.
        // Erase mode then goes back to what the selected tool says.
        if (mEraseAllFlag) {
            drawCanvas.drawRect(0, 0, getWidth(), getHeight(), drawPaint);
            setErase(mActualTool.equals(Tool.ERASER));
            mEraseAllFlag = false;
        }
    }

    protected void drawEraserStroke(Canvas canvas) {
        // The eraser outline is drawn only while the finger is down.
        if(motionEventAction != MotionEvent.ACTION_UP)
            drawErasers(canvas, makePaint(ERASER_BRUSH_SIZE, Color.BLACK));
    }

    protected void drawBackground(Canvas canvas) {
        canvas.drawColor(backgroundColor);
    }

    protected void drawErasers(Canvas canvas, Paint paint) {
        // The eraser radius is twice the brush size, with a floor of 20 dp. A brush size of 5
        // gives max(20, 10) = 20 dp.
        int size = brushSize  * ERASER_RADIUS_GAIN;
        canvas.drawCircle(touchPoint.x, touchPoint.y, makeEquivalentPixels(Math.max(MIN_ERASER_RADIUS, size)), paint);
    }

    protected void drawPath(Canvas canvas) {
        canvas.drawPath(drawPath, drawPaint);
    }

    // FACTORY METHODS

    /**
     * create new Paint instance
     *
     * @param style set a paint style
     * @param color set a color to paint
     * @return a created Paint instance with given properties
     */
    protected Paint makePaint(Paint.Style style, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(style);
        paint.setColor(color);

        return paint;
    }

    /**
     * create new Paint instance with a style stroke
     * @param strokeWidth it's providing a stroke width
     * @param color set a color to paint
     * @return a created Paint instance with given properties
     */
    protected Paint makePaint(int strokeWidth, int color) {
        // Round joins and caps make path segments meet smoothly and give line ends rounded tips.
        Paint paint = makePaint(Paint.Style.STROKE, color);
        paint.setStrokeWidth(makeEquivalentPixels(strokeWidth));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * create new Paint instance with a style stroke and defined dash
     * @param strokeWidth it's providing a stroke width
     * @param color set a color to paint
     * @param intervals providing a intervals
     * @param phase if not zero, that means that path is shifted by "phase" pixels
     * @return a created Paint instance with given properties
     */
    protected Paint makePaint(int strokeWidth, int color, float intervals[], int phase) {
        Paint paint = makePaint(strokeWidth, color);
        paint.setPathEffect(new DashPathEffect(intervals, phase));
        return paint;
    }

    protected float makeEquivalentPixels(int dp)
    {
        // Converts dp to pixels using the display density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

}
