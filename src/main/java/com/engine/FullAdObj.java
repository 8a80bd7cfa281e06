/*
 * Contract for one full-screen ad network under AdMgr: show it, report whether it is on screen,
 * and receive the activity's lifecycle, back, home and result events.
 */
package com.engine;

import android.content.Intent;

/**
 * A full-screen ad network, driven by AdMgr (Wedo1, VungleFull).
 */
public interface FullAdObj {
    void Show(boolean show);

    boolean IsShow();

    void OnStart();

    void OnStop();

    void OnPause();

    void OnResume();

    void OnDestroy();

    void OnHome();

    void OnBackPress();

    void OnActivityResult(int requestCode, int resultCode, Intent data);

    void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
