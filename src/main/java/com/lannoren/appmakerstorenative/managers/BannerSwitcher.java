/*
 * Rotates a list of banners in one ImageView, loading each picture with Glide and switching every
 * five seconds through a main-thread Handler. initBanners resets the list and the timer. The
 * runnable moves mCurrent forward in a loop and posts itself again. onClick passes the banner at
 * mCurrent to the listener. The runnable is removed only in initBanners and destroy, so destroy
 * must be called to stop the cycle.
 */
package com.lannoren.appmakerstorenative.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lannoren.appmakerstorenative.data.realm.Banner;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the banners one after another in one ImageView; a tap reports the banner on show.
 */
public class BannerSwitcher implements View.OnClickListener {

    private static final long SWITCH_DELAY_MS = 5000;

    private final Context mContext;
    private final ImageView mImageView;
    /**
     * Bound to the main looper, so the switching touches the view on the UI thread whichever
     * thread creates the switcher.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Banner> mBanners = new ArrayList<>();
    private int mCurrent;
    private BannerClickListener mBannerClickListener;

    private final Runnable mSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps to 0 after the last banner: with 3 banners the order is 0, 1, 2, 0.
            showBanner((mCurrent + 1) % mBanners.size());
            mHandler.postDelayed(this, SWITCH_DELAY_MS);
        }
    };

    public BannerSwitcher(Context context, ImageView imageView) {
        mContext = context;
        mImageView = imageView;
        // The switcher registers itself as the view's click listener, replacing any listener set
        // on the view before.
        mImageView.setOnClickListener(this);
    }

    public void setBannerClickListener(BannerClickListener bannerClickListener) {
        mBannerClickListener = bannerClickListener;
    }

    /**
     * Starts over with the given banners; with none the view is hidden.
     */
    public void initBanners(List<Banner> banners) {
        // The old cycle is stopped first, so a second call does not leave two runnables posting.
        mHandler.removeCallbacks(mSwitchRunnable);
        mBanners.clear();
        if (banners != null) mBanners.addAll(banners);
        if (mBanners.isEmpty()) {
            mImageView.setVisibility(View.GONE);
            return;
        }
        mImageView.setVisibility(View.VISIBLE);
        showBanner(0);
        // One banner stays put.
        if (mBanners.size() > 1) mHandler.postDelayed(mSwitchRunnable, SWITCH_DELAY_MS);
    }

    private void showBanner(int index) {
        mCurrent = index;
        Banner banner = mBanners.get(index);
        // A banner without an image leaves the previous picture on screen, but it still becomes
        // the current banner for clicks.
        if (banner.getImage() != null) {
            Glide.with(mContext).load(banner.getImage().getOriginal()).into(mImageView);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener or no banners, taps are ignored.
        if (mBannerClickListener != null && !mBanners.isEmpty()) {
            mBannerClickListener.onBannerClick(mBanners.get(mCurrent));
        }
    }

    public void destroy() {
        mHandler.removeCallbacks(mSwitchRunnable);
    }

    public interface BannerClickListener {
        void onBannerClick(Banner banner);
    }
}
