/*
 * Value object holding only a target View, set in the constructor; unlike the tap events it
 * carries no MotionEvent.
 */
package com.brisanor.android.cmn.events;

import android.view.View;

public class PinchOutEvent
{
    private View mTarget;

    public View getTarget()
    {
        return mTarget;
    }

    public PinchOutEvent(View target)
    {
        mTarget = target;
    }
}
