/*
 * Contract for one banner network under AdMgr: load into a layout, show or hide, place, give a
 * seed, and follow pause and resume.
 */
package com.engine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner, handed to AdMgr.AddBannerAd by its caller.
 */
public interface BannerAdObj {
    void LoadAd(Activity context, ViewGroup layout, View glView);

    void Show(boolean show);

    boolean IsBannerShowed();

    int GetRandSeed();

    void TopAd(boolean istop, int horizontal);

    void OnPause();

    void OnResume();
}
