/*
 * Contract for one rewarded video network under AdMgr: its slot index, playing a video, its ready
 * and showing state, and the activity's lifecycle, back press and result events.
 */
package com.engine;

import android.content.Intent;

/**
 * A rewarded video network, driven by AdMgr (AdmobVideo, UnityVideo, VungleVideo).
 */
public interface VideoAdObj {
    int GetIndex();

    void ShowVideo();

    boolean IsVideoShow();

    boolean IsVideoReady();

    void OnStart();

    void OnStop();

    void OnPause();

    void OnResume();

    void OnDestroy();

    void OnBackPress();

    void OnActivityResult(int requestCode, int resultCode, Intent data);

    void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
