// Stand-in for SlidingMenu: a FrameLayout holding the window content and a left menu shown over it; see README.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * attachToActivity moves the window's content into this view and puts this view in the decor.
 * The menu (setMenu) covers the content less the behind offset while showing; a drag from the
 * left margin opens it, a tap beside it or toggle closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    private View mMenu;
    private int mBehindOffset;
    private int mMarginThreshold;
    private float mDownX = -1;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setTouchmodeMarginThreshold(int threshold) {
        mMarginThreshold = threshold;
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        if (mMenu != null) ((LayoutParams) mMenu.getLayoutParams()).rightMargin = offset;
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        if (mMenu != null) removeView(mMenu);
        mMenu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = mBehindOffset;
        mMenu.setClickable(true);
        mMenu.setVisibility(GONE);
        addView(mMenu, params);
    }

    public View getMenu() {
        return mMenu;
    }

    public boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == VISIBLE;
    }

    public void toggle(boolean animate) {
        if (mMenu != null) mMenu.setVisibility(isMenuShowing() ? GONE : VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMenu == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = isMenuShowing() ? (ev.getX() > getWidth() - mBehindOffset ? ev.getX() : -1)
                        : (ev.getX() <= mMarginThreshold ? ev.getX() : -1);
                return isMenuShowing() && mDownX >= 0;
            case MotionEvent.ACTION_MOVE:
                return !isMenuShowing() && mDownX >= 0
                        && ev.getX() - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDownX < 0) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            toggle(true);
            mDownX = -1;
        }
        return true;
    }
}
