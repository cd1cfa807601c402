package com.cytelor.airplay;

import android.view.MotionEvent;

/**
 * The multi-pointer touch path, looked up by name in AirplayThread. Each pointer is reported
 * with its id and the phases of the single-pointer path: 4 down, 5 up, 6 move.
 */
public class MultiTouch
{
    public static void onTouchEvent(AirplayThread thread, MotionEvent event)
    {
        int index = event.getActionIndex();
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            report(thread, event, index, 4);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            report(thread, event, index, 5);
            break;

        case MotionEvent.ACTION_MOVE:
            // A move carries every pointer that is down.
            for (int i = 0; i < event.getPointerCount(); i++)
                report(thread, event, i, 6);
            break;
        }
    }

    private static void report(AirplayThread thread, MotionEvent event, int index, int phase)
    {
        thread.onMotionEvent(event.getPointerId(index), phase, (int) event.getX(index), (int) event.getY(index));
    }
}
