/*
 * Gives each fragment a Realm instance that it opens in onCreate and closes in onDestroy. It also
 * reaches the hosting activity's spice manager and switches between a progress view, an empty view
 * and the main content view. The three view fields are filled only in onViewCreated. Before that,
 * startProgress and stopProgress change nothing and isLoadingEnabled returns false.
 */
package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

import io.realm.Realm;

/**
 * Base fragment class
 * <p></p>
 * Every fragment should extend this class as it initializes realm datase
 * On view created it saves progress bar in internal variable
 * Also convenience methods for adding/removing progress elements are kept here
 */
public class BaseAppFragment extends Fragment {

    /**
     * Throws IllegalStateException when the host is not a BaseAppActivity, and also while the
     * fragment is detached, because getActivity() is then null and instanceof is false.
     */
    protected AppSpiceManager getSpiceManager() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseAppActivity) {
            return ((BaseAppActivity) activity).getSpiceManager();
        } else {
            throw new IllegalStateException("If you call getSpiceManager(), parent activity should extend BaseAppActivity");
        }
    }

    private Realm mRealm;
    private View mProgress;
    private View mEmptyView;
    private View mMainView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRealm = Realm.getDefaultInstance();
    }

    public Realm getRealm() {
        return mRealm;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the fragment's own layout has no progress view, the activity's layout is searched. If
        // neither has one, every progress call skips it.
        mProgress = view.findViewById(android.R.id.progress);
        if(mProgress == null){
            mProgress = getActivity().findViewById(android.R.id.progress);
        }
        mEmptyView = view.findViewById(android.R.id.empty);
        // The main view is whatever carries R.id.container in this fragment's layout. If there is
        // none, only the progress and empty views are toggled.
        mMainView = view.findViewById(R.id.container);
    }

    public boolean isLoadingEnabled() {
        return mProgress != null && mProgress.getVisibility() == View.VISIBLE;
    }

    public void startProgress() {
        if (mMainView != null) {
            mMainView.setVisibility(View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The progress view is always hidden. showError true shows the empty view and hides the main
     * view; false does the reverse.
     */
    public void stopProgress(boolean showError) {
        if (mMainView != null) {
            mMainView.setVisibility(showError ? View.GONE : View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(showError ? View.VISIBLE : View.GONE);
        }
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate never ran to the point of opening Realm.
        if(mRealm != null){
            mRealm.close();
        }

        super.onDestroy();
    }

    /**
     * Returns null while the fragment is detached.
     */
    protected AppCompatActivity getSupportActivity() {
        return (AppCompatActivity) getActivity();
    }
}
