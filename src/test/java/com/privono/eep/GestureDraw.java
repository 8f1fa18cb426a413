package com.privono.eep;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: draws a finger path through points of the screen's GestureLockView (R.id.glv). */
public class GestureDraw {

    /** points are the view's 0-based numbers, row by row: 0 1 2 / 3 4 5 / 6 7 8. */
    public static void draw(Activity activity, int... points) {
        View glv = activity.findViewById(R.id.glv);
        if (glv.getWidth() == 0) {
            ShadowLooper.idleMainLooper();
        }
        int[] loc = new int[2];
        glv.getLocationInWindow(loc);
        // Same grid as the view lays out: a square of side min(w, h) centred in the view.
        float cell = Math.min(glv.getWidth(), glv.getHeight()) / 3f;
        float left = loc[0] + (glv.getWidth() - cell * 3) / 2;
        float top = loc[1] + (glv.getHeight() - cell * 3) / 2;
        long down = SystemClock.uptimeMillis();
        float x = left + cell * (points[0] % 3 + 0.5f), y = top + cell * (points[0] / 3 + 0.5f);
        send(activity, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i < points.length; i++) {
            float tx = left + cell * (points[i] % 3 + 0.5f), ty = top + cell * (points[i] / 3 + 0.5f);
            for (int s = 1; s <= 10; s++) {
                send(activity, down, MotionEvent.ACTION_MOVE, x + (tx - x) * s / 10, y + (ty - y) * s / 10);
            }
            x = tx;
            y = ty;
        }
        send(activity, down, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    private static void send(Activity activity, long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
