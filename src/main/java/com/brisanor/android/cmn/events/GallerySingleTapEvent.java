/*
 * Value object pairing a MotionEvent with a target View for a single tap; both are set once in the
 * constructor and only exposed through getters.
 */
package com.brisanor.android.cmn.events;

import android.view.MotionEvent;
import android.view.View;

public class GallerySingleTapEvent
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

    public GallerySingleTapEvent(MotionEvent e, View target)
    {
        mMotionEvent = e;
        mTarget = target;
    }
}
