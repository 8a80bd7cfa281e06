package com.engine;

/**
 * Told by AdMgr when a rewarded video ends.
 */
public interface VideoAdListener {
    void onVideoAdCompleted(boolean successed);
}
