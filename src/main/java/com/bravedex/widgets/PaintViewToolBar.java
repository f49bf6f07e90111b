/*
 * Builds a row of buttons, one per tool added through addTool, and reports clicks to an
 * OnToolSelectedListener as the button id and its selected state. Each button carries a Tool
 * record as its tag, which onClick and selectedTool read to decide whether the button may be
 * selected. Selecting a tool first clears the selected state of every Button child, so these paths
 * leave a single button selected. setAnchorView picks the first child as the starting tool, and
 * every layout pass of the bar asks the anchor view to lay itself out again.
 */
package com.bravedex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bravedex.interfaces.IPaintViewToolBar;
import com.bravedex.interfaces.OnToolSelectedListener;

public class PaintViewToolBar extends LinearLayout implements View.OnClickListener, IPaintViewToolBar {

    /**
     * Asked to lay out again whenever this bar is laid out; while it is null, no other view is
     * notified.
     */
    protected View mAnchorView;
    private OnToolSelectedListener onToolSelectedListener;

    @Override
    public void setOnToolSelectedListener(OnToolSelectedListener onToolSelectedListener) {
        this.onToolSelectedListener = onToolSelectedListener;
    }

    public static interface IAnchorView {

    }

    /**
     * Per-button record kept in the button's tag; resName also becomes the button's view id, which
     * removeTool and the listener use to identify the tool.
     */
    public class Tool {
        public int resName;
        public int resIcon;
        public int resSelector;
        public boolean selectable;

        public Tool(int resName, int resIcon, int resSelector, boolean selectable) {
            this.selectable = true;
            this.resName = resName;
            this.resIcon = resIcon;
            this.resSelector = resSelector;
            this.selectable = selectable;
        }
    }

    public PaintViewToolBar(Context context) {
        super(context);
        init(null, 0);
    }

    public PaintViewToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PaintViewToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Setting the anchor also selects the first child when it is a tool button, which calls the
     * listener with that button's id and true if the tool is selectable; a non-selectable first
     * tool is left unselected and not reported.
     */
    public void setAnchorView(View anchorView) {
        mAnchorView = anchorView;

        //choose first tool
        if (getChildCount() > 0) {
            View v = getChildAt(0);
            if (v.getTag() != null && v.getTag() instanceof Tool) {
                selectedTool((Tool) v.getTag());
            }
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mAnchorView != null) {
            mAnchorView.requestLayout();
        }
    }

    @Override
    public void addTool(int resName, int resIcon, int resSelector, boolean selectable) {

        Button ib = new Button(getContext());
        ib.setTag(new Tool(resName, resIcon, resSelector, selectable));
        // A value of -1 keeps the Button's default background.
        if (resSelector != -1) {
            ib.setBackgroundResource(resSelector);
        }

        // The button takes the icon drawable's intrinsic width and height as its layout size.
        int w = getResources().getDrawable(resIcon).getIntrinsicWidth();
        int h = getResources().getDrawable(resIcon).getIntrinsicHeight();
        ib.setOnClickListener(this);
        // The id lets removeTool find the button and is the value the listener receives.
        ib.setId(resName);
        addView(ib,new LayoutParams(w,h));
        requestLayout();
    }

    @Override
    public void removeTool(int resName){
        Button ib = null;

        // Only the first child with a matching id is removed; an unknown id leaves the bar
        // unchanged.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null && view.getId() == resName) {
                ib = ((Button)view);
                break;
            }
        }

        if (ib == null) {
            return;
        }

        removeView(ib);
        // Clearing the tag and click listener detaches the removed button from this bar's click
        // handling.
        ib.setTag(null);
        ib.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {

        Tool tool = null;
        if (v.getTag() instanceof Tool) {
            tool = ((Tool) v.getTag());
        }
        if (tool != null) {

            // Because unselectAllTools also clears this button, the toggle always ends selected:
            // clicking a tool that is already selected keeps it selected instead of turning it
            // off.
            if (tool != null && tool.selectable) {
                unselectAllTools();
                v.setSelected(!v.isSelected());
            }
        }
        // The listener is called on every click, including clicks on non-selectable tools, which
        // report their selected state unchanged.
        if(onToolSelectedListener!=null){
            onToolSelectedListener.onToolSelected(v.getId(), v.isSelected());
        }
    }

    protected void init(AttributeSet attrs, int defStyle) {
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void selectedTool(Tool tool) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v != null && v.getTag() instanceof Tool) {
                // Matching is by identity with the tag object, so only the exact Tool instance set
                // on a button matches.
                if (v.getTag() == tool) {
                    if (tool.selectable) {

                        unselectAllTools();
                        v.setSelected(!v.isSelected());
                        if(onToolSelectedListener!=null){
                            onToolSelectedListener.onToolSelected(v.getId(), v.isSelected());
                        }
                    }
                }
            }
        }
    }

    protected void unselectAllTools() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null && view instanceof Button) {
                view.setSelected(false);
            }
        }
    }
}
