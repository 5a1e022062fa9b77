/*
 * Gives a LinearLayout pressed feedback by painting a translucent green background while it is
 * touched. The background goes back to transparent when the touch ends, is cancelled, or the
 * pointer that started it lifts while other fingers stay down. Every event is then passed to
 * LinearLayout's own handling, whose result is returned.
 */
package com.valdania.b2c.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.valdania.R;

public class LinearLayoutBgHack extends LinearLayout {

    /**
     * Id of the pointer that started the gesture, recorded on ACTION_DOWN so that lifting a
     * secondary finger keeps the highlight.
     */
    private int mActivePointerId;

    public LinearLayoutBgHack(Context context) {
        super(context);
    }

    public LinearLayoutBgHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                setBackgroundColor(getResources().getColor(R.color.trans_light_green));
                mActivePointerId = event.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_UP: {
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The lifting pointer's index sits in the action's upper bits. For example, an
                // action of 0x0106 masks to 0x0100 and shifts by 8 to index 1.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                break;
            }
        }
        // Later events of a gesture reach this method only if this call reports the DOWN as
        // handled, which for a LinearLayout depends on it being clickable.
        return super.onTouchEvent(event);
    }

}
