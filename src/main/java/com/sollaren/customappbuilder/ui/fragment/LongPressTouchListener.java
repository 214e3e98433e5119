/*
 * Turns a one-second press in the bottom-right corner of a layout into a call of the given
 * Runnable, which it posts and removes through the given Handler. The listener consumes every
 * touch, whether or not it lands in the corner.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.customappbuilder.utilities.Utilities;

class LongPressTouchListener
        implements View.OnTouchListener
{
    final LoginFragment fragment;
    final ViewGroup layout;
    final Handler handler;
    final Runnable longPressed;

    LongPressTouchListener(LoginFragment fragment, ViewGroup layout, Handler handler, Runnable longPressed)
    {
        this.fragment = fragment;
        this.layout = layout;
        this.handler = handler;
        this.longPressed = longPressed;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Recomputed on each event, so the corner follows layout size changes.
        int dp40 = Utilities.convertDpToPixels(40, fragment.getActivity());
        int bottom = layout.getBottom() - dp40;
        int right = layout.getRight() - dp40;

        // Only touches in the bottom-right corner of the layout count
        if(!(event.getX() > right && event.getY() > bottom))
        {
            // A lift or cancel outside the corner still removes a pending call, so dragging out of
            // the corner and releasing aborts it.
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                handler.removeCallbacks(longPressed);
            }
            return true;
        }

        // Holding for a second triggers the long press; releasing or cancelling aborts it
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Another ACTION_DOWN posts a second delayed call alongside any that is still
                // pending.
                handler.postDelayed(longPressed, 1000L);
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressed);
                break;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressed);
                break;
        }

        return true;
    }
}
