// Stand-in for SlidingMenu: a FrameLayout holding the window content above a left menu that it uncovers; see README.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * attachToActivity moves the window's content into this view and puts this view in the decor.
 * The menu (setMenu) lies behind the content, as wide as this view less the behind offset; while
 * it shows, the content moves right by that width, the shadow on its left edge, as the library
 * slides it. A drag from the left margin opens it, a tap on the content beside it or toggle closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    private View mMenu;
    private int mBehindOffset;
    private int mMarginThreshold;
    private float mDownX = -1;
    private Drawable mShadow;
    private int mShadowWidth;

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
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId, getContext().getTheme());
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
        addView(mMenu, 0, params);
    }

    public View getMenu() {
        return mMenu;
    }

    public boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == VISIBLE;
    }

    public void toggle(boolean animate) {
        if (mMenu == null) return;
        mMenu.setVisibility(isMenuShowing() ? GONE : VISIBLE);
        getChildAt(1).setTranslationX(isMenuShowing() ? getWidth() - mBehindOffset : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!isMenuShowing() || mShadow == null) return;
        int left = (int) getChildAt(1).getTranslationX();
        mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
        mShadow.draw(canvas);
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
