// Stand-in for overscroll-decor: drags a view past its top or bottom end and reports it; see README.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * A vertical drag beyond the start (state 1, positive offset) or end (state 2, negative offset)
 * moves the view by a third of the drag; release reports state 3 with the last offset, then the
 * view snaps back (state 0).
 */
public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {

    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAG_START_SIDE = 1;
    private static final int STATE_DRAG_END_SIDE = 2;
    private static final int STATE_BOUNCE_BACK = 3;
    private static final float DRAG_RATIO = 3f;

    private final IOverScrollDecoratorAdapter mAdapter;
    private IOverScrollUpdateListener mListener;
    private int mState = STATE_IDLE;
    private float mLastY;
    private float mStartY;
    private float mOffset;
    private long mDownTime = -1;

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter) {
        mAdapter = adapter;
        View view = adapter.getView();
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setOnTouchListener(this);
    }

    public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public View getView() {
        return mAdapter.getView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        float y = ev.getY();
        // A gesture starts at its first event here: the down, or the first move after a row took the down
        if (ev.getDownTime() != mDownTime) {
            mDownTime = ev.getDownTime();
            mLastY = y;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_IDLE) {
                    float dy = y - mLastY;
                    if (dy > 0 && mAdapter.isInAbsoluteStart()) {
                        mState = STATE_DRAG_START_SIDE;
                    } else if (dy < 0 && mAdapter.isInAbsoluteEnd()) {
                        mState = STATE_DRAG_END_SIDE;
                    } else {
                        mLastY = y;
                        return false;
                    }
                    mStartY = mLastY;
                }
                mOffset = (y - mStartY) / DRAG_RATIO;
                if (mState == STATE_DRAG_START_SIDE ? mOffset <= 0 : mOffset >= 0) {
                    settle(v);
                    mLastY = y;
                    return false;
                }
                v.setTranslationY(mOffset);
                update(mState, mOffset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_IDLE) return false;
                update(STATE_BOUNCE_BACK, mOffset);
                settle(v);
                return true;
            default:
                return false;
        }
    }

    private void settle(View v) {
        v.setTranslationY(0);
        mState = STATE_IDLE;
        mOffset = 0;
        update(STATE_IDLE, 0);
    }

    private void update(int state, float offset) {
        if (mListener != null) mListener.onOverScrollUpdate(this, state, offset);
    }
}
