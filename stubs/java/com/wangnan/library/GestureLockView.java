/* Stand-in for the gesture lock view library (served only as an AAR): a 3x3 grid of points; the touch path over them becomes a password of 0-based point numbers, e.g. "0124". */
package com.wangnan.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.painter.AliPayPainter;
import com.wangnan.library.painter.Painter;

import java.util.ArrayList;
import java.util.List;

public class GestureLockView extends View {
    private static String LogTag = "FS=====GestureLockView=====";
    private Painter mPainter = new AliPayPainter();
    private OnGestureLockListener mListener;
    private final List<Integer> mSelected = new ArrayList<Integer>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mError = false;
    private boolean mTouching = false;
    private float mFingerX, mFingerY;
    private final Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            clearView();
        }
    };

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(6f);
    }

    public void setPainter(Painter painter) {
        mPainter = painter;
        invalidate();
    }

    public void setGestureLockListener(OnGestureLockListener listener) {
        mListener = listener;
    }

    /** Forgets the drawn path and the error state. */
    public void clearView() {
        removeCallbacks(mClearRunnable);
        mSelected.clear();
        mError = false;
        mTouching = false;
        invalidate();
    }

    /** Shows the drawn path in the painter's error colour, then clears it after ms. */
    public void showErrorStatus(long ms) {
        removeCallbacks(mClearRunnable);
        mError = true;
        mTouching = false;
        invalidate();
        postDelayed(mClearRunnable, ms);
    }

    // The grid is a square of side min(width, height) centred in the view, split into 3x3 cells.
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        return (getWidth() - cell() * 3) / 2 + cell() * (point % 3 + 0.5f);
    }

    private float centerY(int point) {
        return (getHeight() - cell() * 3) / 2 + cell() * (point / 3 + 0.5f);
    }

    private void hit(float x, float y) {
        float r = cell() / 4;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i), dy = y - centerY(i);
            if (dx * dx + dy * dy <= r * r && !mSelected.contains(i)) {
                mSelected.add(i);
                if (mListener != null) {
                    mListener.onProgress(password());
                }
            }
        }
    }

    private String password() {
        StringBuilder sb = new StringBuilder();
        for (Integer i : mSelected) {
            sb.append(i);
        }
        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearView();
                mTouching = true;
                if (mListener != null) {
                    mListener.onStarted();
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTouching) {
                    return false;
                }
                for (int h = 0; h < event.getHistorySize(); h++) {
                    hit(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!mTouching) {
                    return false;
                }
                hit(event.getX(), event.getY());
                mTouching = false;
                Log.d(LogTag, "gesture complete: " + mSelected.size() + " points");
                if (mListener != null) {
                    mListener.onComplete(password());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearView();
                break;
            default:
                return false;
        }
        mFingerX = event.getX();
        mFingerY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lineColor = mError ? mPainter.getErrorColor() : mPainter.getPressColor();
        mPaint.setColor(lineColor);
        for (int i = 1; i < mSelected.size(); i++) {
            int a = mSelected.get(i - 1), b = mSelected.get(i);
            canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), mPaint);
        }
        if (mTouching && !mSelected.isEmpty()) {
            int last = mSelected.get(mSelected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), mFingerX, mFingerY, mPaint);
        }
        for (int i = 0; i < 9; i++) {
            mPaint.setColor(mSelected.contains(i) ? lineColor : mPainter.getNormalColor());
            canvas.drawCircle(centerX(i), centerY(i), cell() / 6, mPaint);
        }
    }
}
