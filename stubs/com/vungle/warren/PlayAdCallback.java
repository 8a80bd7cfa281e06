/*
 * Stand-in for Vungle's playback callback.
 */
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onAdStart(String placementId);

    void onError(String placementId, Throwable cause);
}
