package com.garvivik;

/**
 * What the ad SDK tells its caller (Wedo1's listener): loads, shows and the native ad data.
 */
public interface AdListener
{
	void OnAdLoaded(boolean error, String message);

	void OnAdShowed();

	void OnAdDismissed();

	void OnSetWD1Ad(int ad_size, byte[] image, String textTitle, String textSubTitle, String pkgName);

	void OnSetWD1AdIcon(int ad_size, byte[] image, String textTitle, String textSubTitle, String pkgName);

	boolean IsSetJniAdToNavite();
}
