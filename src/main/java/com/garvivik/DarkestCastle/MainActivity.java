/*
 * Boots the game's launcher activity. It sets a RelativeLayout as the content view and initialises
 * one AdMgr with it and a video listener that only logs the reward. It registers two full-screen
 * and three rewarded-video networks, then starts ads, notification ads, billing and sign-in. Every
 * lifecycle, result, back and home callback is then forwarded to that same AdMgr so its networks
 * see them.
 */
package com.garvivik.DarkestCastle;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.engine.AdMgr;
import com.engine.AdmobVideo;
import com.engine.UnityVideo;
import com.engine.VideoAdListener;
import com.engine.VungleFull;
import com.engine.VungleVideo;
import com.engine.Wedo1;
import com.garvivik.Ad;
import com.garvivik.DarkestCastle.gamehelp.GooglePayActive;

import java.util.Arrays;
import java.util.Locale;

/**
 * The launcher: creates the ad manager with its networks, starts the notification ads, billing and
 * sign-in, and passes the activity's lifecycle on to the ad manager.
 */
public class MainActivity extends GooglePayActive
{
	/**
	 * One manager per activity instance; AdMgrTest reads this field by its name through
	 * reflection, so renaming it breaks adMgrOf there.
	 */
	AdMgr adMgr = new AdMgr();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);

		// The layout passed here is the one just set as content view, so ad views land on screen;
		// no GL view is given.
		adMgr.Init(this, layout, null, getString(R.string.analytics_id), new VideoAdListener() {
			public void onVideoAdCompleted(boolean successed)
			{
				// 奖励属于游戏
				Log.i("MainActivity", "video completed, reward: " + successed);
			}
		}, true);

		// Same country test as AdFileHelper.isChinaDevice but without its force_special_area
		// override; with true, Wedo1 fetches the zh config and takes ad.jpg, as AdSdkTest checks.
		boolean isCn = Locale.getDefault().getCountry().indexOf("CN") >= 0;
		// When the config carries a tag such as [vungle_full], a network takes its slot from it
		// and not from an id counter, per slotNumbersInTheConfigTakeThePlaceOfTheCounter.
		adMgr.AddFullAd(new Wedo1(adMgr, this, isCn));
		adMgr.AddFullAd(new VungleFull(getString(R.string.vungle_app_id), getString(R.string.vungle_full_placement), adMgr, this));
		adMgr.AddVideoAd(new AdmobVideo(getString(R.string.admob_video_key), adMgr, this, null));
		adMgr.AddVideoAd(new UnityVideo(getString(R.string.unity_game_id), getString(R.string.unity_video_placement), adMgr, this));
		adMgr.AddVideoAd(new VungleVideo(getString(R.string.vungle_app_id), getString(R.string.vungle_video_placement), adMgr, this));
		// Called after all networks are added; in AdMgrTest this is the call that makes each
		// banner's LoadAd run.
		adMgr.startAd();
		// Notification ads start here, with null as the second argument.
		Ad.ShowNotification(this, null);

		// Product lists come from resource arrays and are filled before billing is initialised.
		sku_list.addAll(Arrays.asList(getResources().getStringArray(R.array.sku_list)));
		subscribe_sku_list.addAll(Arrays.asList(getResources().getStringArray(R.array.subscribe_sku_list)));
		InitPay(getString(R.string.billing_key));
		InitGooglePlay();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		adMgr.OnStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		adMgr.OnResume();
	}

	@Override
	protected void onPause()
	{
		// AdMgr hears pause, and stop below, before the superclass; AdMgrTest expects pause, stop
		// and destroy each to save the day's video count to wd1_admgr.cfg.
		adMgr.OnPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		adMgr.OnStop();
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		adMgr.OnDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		adMgr.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		adMgr.OnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed()
	{
		// The ad manager sees the back press before the superclass, whose default finishes the
		// activity.
		adMgr.OnBack();
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Android calls onUserLeaveHint when the user sends the activity to the background, as
		// with the Home key; AdMgr receives that as OnHome.
		adMgr.OnHome();
	}
}
