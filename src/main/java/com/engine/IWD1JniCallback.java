package com.engine;

/**
 * Receives the game's own native ads from Wedo1 instead of the native code.
 */
public interface IWD1JniCallback {
    void OnSetWD1Ad(int ad_size, byte[] image, String textTitle, String textSubTitle, String pkgName);

    void OnSetWD1AdIcon(int ad_size, byte[] image, String textTitle, String textSubTitle, String pkgName);
}
