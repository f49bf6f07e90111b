/*
 * Base frame-layout view for an interactive zone on a page. configure stores the entry and its
 * frame, adds a corner icon sized from the frame area when the entry asks for one, registers the
 * hosting context as listener and builds a gesture detector, and clear undoes each of these steps.
 * The icon is placed at the top-left corner on every layout pass. The view can join an exclusive
 * playback monitor shared by zone views. Here the playback callbacks, the lifecycle hooks and the
 * default gesture listener are all empty.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackMonitor;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackNotify;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneView extends FrameLayout implements IExclusivePlaybackNotify
{
	private static final Logger logger = LoggerFactory.getLogger(ZoneView.class);
	
    public final boolean ALLOW_DRAW = false;
	protected IEntry mData;
	protected GestureDetectorCompat mGestureDetector;
		
	private boolean mNeedLayoutIcon = false;
    private FrameVO mFrameVO;
    protected ImageView mIconView;
    protected Point mIconSize;
    protected int mSampleRate = 1;

    private static final int DOUBLE_ICON = 1;// 1: icon for large frames

	private static final int NORMAL_ICON = 2;// 2: icon size is normal, by default
    
    public ZoneView(Context context)
    {
        super(context);
        // Marks the view as drawing nothing itself, so the framework can skip its onDraw; child
        // views such as the icon are still drawn.
        setWillNotDraw(true);
    }
    
    public void addOnInteractiveViewListener(OnInteractiveViewListener listener) 
	{
		onInteractiveViewListener = listener;
	}
    
    public void removeOnInteractiveViewListener() 
	{
		if (onInteractiveViewListener != null)
		{
			onInteractiveViewListener = null;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// FrameLayout places its children first; layoutIcon runs afterwards, so the bounds it sets
		// for the icon replace the ones the superclass gave.
		super.onLayout(changed, l, t, r, b);
		
		int layoutW = r - l;
		int layoutH = b - t;

		// layout icon
		layoutIcon(layoutW, layoutH);
	}
	
	protected void addIcon()
	{
		if (mIconView == null)
		{
			mIconView = new ImageView(getContext());
		}
		
		// Not clickable, so touches pass through the icon to the zone; FIT_XY stretches the
		// drawable to whatever bounds layoutIcon sets.
		mIconView.setClickable(false);
		mIconView.setScaleType(ImageView.ScaleType.FIT_XY);
		// getIconResource reads mFrameVO, so addIcon only works after configure has stored a
		// non-null frame.
		mIconView.setImageResource(getIconResource());
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mIconView, lp);
		
		mNeedLayoutIcon = true;
	}
	
    protected void layoutIcon(int layoutW, int layoutH)
    {
        if (mIconView != null)
        {
            float scale = getResources().getDisplayMetrics().density;
        
            // Intrinsic pixel size divided by screen density; for example, a drawable 96 pixels
            // wide at density 2.0 gives an icon 48 wide.
            int newWidth = (int)(mIconView.getDrawable().getIntrinsicWidth() / scale);
            int newHeight = (int)(mIconView.getDrawable().getIntrinsicHeight() / scale);
            
            // Pins the icon to the zone's top-left corner; mIconSize records the size last laid
            // out.
            mIconView.layout(0, 0, newWidth, newHeight);
            
            mIconSize = new Point(newWidth, newHeight);
        }
    }
    
	/**
	 * Returns 0 here; an overriding subclass supplies the drawable id used for frames above the
	 * area limit in getIconSizeType.
	 */
	protected int getDoubleIconResources()
	{
		return 0;
	}
	
	protected int getNormalIconResources()
	{
		return 0;
	}
	
	public IEntry getData()
	{
		return mData;
	}

	public int getSampleRate()
	{
		return mSampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.mSampleRate = sampleRate;
	}
	
	/**
	 * Registers this view with the given exclusive playback monitor.
	 *
	 * @param monitor All zone views that require the exclusive media playback
	 * must share the same one.
	 */
	public void setExclusivePlaybackMonitor(IExclusivePlaybackMonitor monitor) {
		// Leaves any earlier monitor first, so the view is registered with only one; monitor must
		// not be null, because registerNotify is called on it.
		if (mExclusivePlaybackMonitor != null) {
			mExclusivePlaybackMonitor.unregisterNotify(this);
		}
		mExclusivePlaybackMonitor = monitor;
		mExclusivePlaybackMonitor.registerNotify(this);
	}

	/** Monitor that coordinates exclusive media playback.
         * @see the method {@link #setExclusivePlaybackMonitor(IExclusivePlaybackMonitor)} */
	protected IExclusivePlaybackMonitor mExclusivePlaybackMonitor;

	@Override
	public void onExclusivePlaybackStart(ZoneView host) {
	}

	@Override
	public void onExclusivePlaybackStop(ZoneView host) {
	}

	public void configure(IEntry data, FrameVO frameVo) 
	{
		mData = data;
		mFrameVO = frameVo;
		
		// data must be a PageElementVO, otherwise this cast throws ClassCastException.
		if(((PageElementVO) getData()).icon == true)
			addIcon();
		
		// The hosting context must implement OnInteractiveViewListener; any other context makes
		// the cast throw.
		addOnInteractiveViewListener((OnInteractiveViewListener)getContext());//register callback listener.
		
		mGestureDetector = new GestureDetectorCompat(getContext(), instantiateGestureListener());
	}
	
	
	public void clear()
	{				
		if (mData != null)
		{
			mData = null;
		}

		if (mIconView != null)
		{
			mIconView.setImageBitmap(null);
			removeView(mIconView);
			mIconView = null;
		}
		
		removeOnInteractiveViewListener();
		
		if(mGestureDetector != null)
			mGestureDetector = null;
		
		// Unregistering here mirrors setExclusivePlaybackMonitor, so a cleared view gets no
		// further playback callbacks.
		if (mExclusivePlaybackMonitor != null) {
			mExclusivePlaybackMonitor.unregisterNotify(this);
			mExclusivePlaybackMonitor = null;
		}
		
		logger.info("Interactive view clear finish");
	}
	
	
	protected ActionBar getActionBar()
	{
		// The cast throws if the context is not an ActionBarActivity; the null check only covers a
		// null context.
		ActionBarActivity act = (ActionBarActivity)getContext();
		if(act == null)
			return null;
		
		return act.getSupportActionBar();
	}

	
	public void onResume()
    {
    }
    
    public void onPause()
    {
    }
    
	protected void gestureDetectorOnTouchEvent(MotionEvent event)
	{
		// The detector exists only between configure and clear, so touches outside that window are
		// ignored.
		if(mGestureDetector != null)
			mGestureDetector.onTouchEvent(event);
	}
    
    protected GestureDetector.OnGestureListener instantiateGestureListener()
    {
    	// The default listener keeps every SimpleOnGestureListener callback unchanged; an
    	// overriding subclass can return its own listener from this factory.
    	return new ZoneView.InteractiveViewGestureListener();
    }
    
    class InteractiveViewGestureListener extends GestureDetector.SimpleOnGestureListener
	{
	}
	
	protected OnInteractiveViewListener onInteractiveViewListener;
	
	/**
	 * Callback interface for interactive view events, implemented by the hosting context.
	 */
	public interface OnInteractiveViewListener 
	{
	}
	
	protected void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
	    // A detached view has no parent, and then the request is dropped.
	    ViewParent parent = getParent();
        
        if (parent != null)
        {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
	}
	
	
	/**
	 *
	 * @return icon resource by the icon size type {@link #getIconSizeType()}.
	 */
	protected final int getIconResource() {
		return getIconSizeType() == DOUBLE_ICON ? getDoubleIconResources() : getNormalIconResources();
	}

	/**
	 * From this type to decide which size icon we are retrieving.
	 * DOUBLE_ICON: icon for frames larger than 786432 pixels.
	 * NORMAL_ICON: icon size is standard.
	 *
	 * @return icon size type.
	 * @throws ExceptionInInitializerError throw if the frame is null.
	 */
	private int getIconSizeType() {
		// exception condition
		if (mFrameVO != null) {
			// Computed in float, so large frames cannot overflow int. Example: 1024 x 768 = 786432
			// is not above 3072 * 256, so NORMAL_ICON; 1280 x 800 = 1024000 gives DOUBLE_ICON.
			float totalPixels = (float) mFrameVO.width * mFrameVO.height;
			return totalPixels > 3072 * 256  ? DOUBLE_ICON : NORMAL_ICON;
		} else {
			throw new ExceptionInInitializerError("Set icon size type PageVO.FrameVO is null!");
		}
	}
}
