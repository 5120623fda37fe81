/*
 * Holds one detached copy of the stored RealmAppContent and answers every theme getter from it.
 * init() opens a default Realm, watches the content query and copies the first row again on each
 * change, so the getters see the latest stored content without reading Realm. Before init(), or
 * while nothing is stored, each getter returns its default. A second init() removes the old
 * listener and closes the old Realm first.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.graphics.Color;

import com.lannoren.appmakerstorenative.data.realm.Banner;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The app's look and feel from the stored RealmAppContent, with defaults until the first sync.
 */
public class AppContentSettings {

    /**
     * Used when no colour is stored or the stored string cannot be parsed.
     */
    private static final int DEFAULT_COLOR = 0xFF3F51B5;
    private static final AppContentSettings sInstance = new AppContentSettings();

    /**
     * A detached copy not changed by later writes; null means no content.
     */
    private RealmAppContent mContent;
    /**
     * Kept open until the next init(), so mResults and its listener stay live.
     */
    private Realm mRealm;
    private RealmResults<RealmAppContent> mResults;

    public static AppContentSettings getInstance() {
        return sInstance;
    }

    /**
     * Reads the stored content and follows its changes (app start, main thread).
     */
    public void init() {
        if (mRealm != null) {
            mResults.removeAllChangeListeners();
            mRealm.close();
        }
        mRealm = Realm.getDefaultInstance();
        mResults = mRealm.where(RealmAppContent.class).findAll();
        // Realm change listeners need a looper thread, which is why init() runs on the main
        // thread; each change replaces mContent.
        mResults.addChangeListener(results -> read(results));
        read(mResults);
    }

    private void read(RealmResults<RealmAppContent> results) {
        // Only the first row is used; an empty table sets mContent back to null, so the getters
        // fall back to their defaults.
        mContent = results.isEmpty() ? null : mRealm.copyFromRealm(results.first());
    }

    private static int parseColor(String color) {
        try {
            // Color.parseColor takes forms such as "#ff0000" (giving 0xFFFF0000) or "red"; a
            // string such as "abc" throws and falls back to DEFAULT_COLOR.
            return color == null ? DEFAULT_COLOR : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }

    public String getMobileTheme() {
        return mContent == null || mContent.getMobileTheme() == null ? "" : mContent.getMobileTheme();
    }

    // Until the first sync the colours are DEFAULT_COLOR, a dark one
    public boolean isLight() {
        return mContent != null && mContent.isLight();
    }

    public boolean isMainLight() {
        return mContent != null && mContent.isMainLight();
    }

    public int getBackgroundColor() {
        return parseColor(mContent == null ? null : mContent.getBackgroundColor());
    }

    public int getMainBackgroundColor() {
        return parseColor(mContent == null ? null : mContent.getMainBackgroundColor());
    }

    public Photo getBackgroundImage(Context context) {
        return mContent == null ? null : mContent.getBackgroundImage();
    }

    /**
     * 1 is a fully shown background image, 0 hides it under a white overlay.
     */
    public float getBackgroundOpacity() {
        return mContent == null ? 1f : mContent.getBackgroundOpacity();
    }

    public Photo getLogo() {
        return mContent == null ? null : mContent.getLogo();
    }

    public Photo getPhoto() {
        return mContent == null ? null : mContent.getPhoto();
    }

    public List<Banner> getBanners() {
        // Returns an empty list instead of null, so callers can loop without a check.
        return mContent == null || mContent.getBanners() == null ? Collections.<Banner>emptyList() : mContent.getBanners();
    }

    public String getFont() {
        return mContent == null ? null : mContent.getFont();
    }

    public String getTimezone() {
        // Falls back to the device's time zone id, e.g. "Europe/Paris".
        return mContent == null || mContent.getTimezone() == null ? TimeZone.getDefault().getID() : mContent.getTimezone();
    }

    public boolean isSharedTAPoints() {
        return mContent != null && mContent.isSharedTAPoints();
    }
}
