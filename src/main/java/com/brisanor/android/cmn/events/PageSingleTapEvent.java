/*
 * Value object pairing a MotionEvent with a target View for a page single tap; both fields are set
 * once in the constructor, with no setters.
 */
package com.brisanor.android.cmn.events;

import android.view.MotionEvent;
import android.view.View;

public class PageSingleTapEvent
{
    private MotionEvent mMotionEvent;
    private View mTarget;

    public View getTarget()
    {
        return mTarget;
    }

    public MotionEvent getMotionEvent()
    {
        return mMotionEvent;
    }

    public PageSingleTapEvent(MotionEvent e, View target)
    {
        mMotionEvent = e;
        mTarget = target;
    }
}
