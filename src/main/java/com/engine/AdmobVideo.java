/*
 * Wraps a Google Mobile Ads rewarded video so that AdMgr can drive it through the VideoAdObj
 * interface. The constructor picks a slot index, registers the listener and starts the first load.
 * After that, the listener callbacks keep bIsLoad and isShow in step with the SDK and report load
 * results and completed views back to AdMgr. When an ad closes or fails to load, the handler's
 * message 1 starts another load: right away after a close, and after 10 seconds after a failure.
 * Pause, resume and destroy are passed to the SDK ad object, destroy also drops a pending load,
 * and the other lifecycle hooks do nothing.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdmobVideo implements VideoAdObj{
	
	AdMgr admgr=null;
	Activity context;
	RewardedVideoAd ad ;
	boolean isShow = false; // is video playing
	/**
	 * Stays at -1 until the constructor assigns it, so the constructor's -1 check always passes.
	 */
	int index = -1;
	boolean bIsLoad = false;
	String m_Key;
	String mTestDevice = null;
	
	String m_logTag = "Wedo1AdMgr_AdmobRewardVideo";
	
	public AdmobVideo (String key,AdMgr mgr,Activity act,String td)
	{
		admgr=mgr;
		context=act;
		m_Key = key;
		mTestDevice = td;
		
		
		// A numeric "[admob_video]" config value such as "3" gives index 3. An empty or null value
		// takes the manager's next counter value. A non-numeric value makes parseInt throw, and
		// the catch below falls back to the counter.
		try{
			if(index==-1)
			{
				String str = admgr.GetCfgString("[admob_video]", act);
				if(str!=null &&str.length()>0)
				{
					index = Integer.parseInt(str);
				}
				else {
					index = admgr.GetVideoAdIdCounter();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			index = admgr.GetVideoAdIdCounter();
		}
	
		// Field initializers run before this constructor body, so mListener and handler already
		// exist here even though they are declared further down.
		ad = MobileAds.getRewardedVideoAdInstance(context);
		ad.setRewardedVideoAdListener(mListener);
		// The test device is added only when a non-empty id was passed in.
		if(mTestDevice!=null&&mTestDevice.length()>0)
		{
			ad.loadAd(m_Key, new AdRequest.Builder().addTestDevice(mTestDevice).build());
		}else{
			ad.loadAd(m_Key, new AdRequest.Builder().build());
		}
	}
	
	@Override
	public int GetIndex() {
		// The config is read again on every call, so a config value always overrides the index.
		// When the config is empty or not a number, the index assigned earlier is kept.
		String str = admgr.GetCfgString("[admob_video]", context);
		if(str!=null &&str.length()>0)
		{
			try { index = Integer.parseInt(str); } catch(NumberFormatException e) { }
		}
		return index;
	}
	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void OnDestroy() {
		handler.removeMessages(1);
		ad.destroy(context);
	}

	@Override
	public void OnStart() {

	}

	@Override
	public void OnStop() {

	}

	@Override
	public void OnPause() {
		ad.pause(context);
	}

	@Override
	public void OnResume() {
		ad.resume(context);
	}

	@Override
	public void OnBackPress() {

	}

	@Override
	public void OnRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

	}
	
	@Override
	public void ShowVideo() {
		// When no ad is loaded this returns without showing anything and without any callback to
		// AdMgr.
		if(IsVideoReady()){
			ad.show();
		}
	}
	
	private final RewardedVideoAdListener mListener = new RewardedVideoAdListener() {

		@Override
		public void onRewarded(RewardItem item) {
			Log.e(m_logTag, "onRewarded");
		}

		@Override
		public void onRewardedVideoAdClosed() {
			Log.e(m_logTag, "onRewardedVideoAdClosed");
			isShow=false;
			// A shown ad cannot be shown again, so the ready flag is cleared before the next load
			// is requested.
			bIsLoad = false;
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int errorCode) {
			Log.e(m_logTag, "onRewardedVideoAdFailedToLoad");
			bIsLoad = false;
			admgr.onVideoAdFinish( AdmobVideo.this,false,index);
			// The failure reaches AdMgr immediately, and the next load attempt waits 10 seconds.
			handler.sendEmptyMessageDelayed(1,10000);

		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			Log.e(m_logTag, "onRewardedVideoAdLeftApplication");

		}

		@Override
		public void onRewardedVideoAdLoaded() {
			Log.e(m_logTag, "onRewardedVideoAdLoaded");
			// AdMgr is told before bIsLoad is set, so IsVideoReady still returns false while
			// onVideoAdFinish runs.
			admgr.onVideoAdFinish( AdmobVideo.this,true,index);
			bIsLoad = true;

		}

		@Override
		public void onRewardedVideoAdOpened() {
			Log.e(m_logTag, "onRewardedVideoAdOpened");
		}

		@Override
		public void onRewardedVideoStarted() {
			Log.e(m_logTag, "onRewardedVideoStarted");
			isShow=true;
		}

		@Override
		public void onRewardedVideoCompleted() {
			Log.e(m_logTag, "onRewardedVideoCompleted");
			// The reward is reported to AdMgr here, when the video completes; onRewarded only
			// logs.
			admgr.onVideoAdCompleted( AdmobVideo.this,true);

		}
	};
	@Override
	public boolean IsVideoShow() {
		return this.isShow;
	}
	@Override
	public boolean IsVideoReady() {
		return this.bIsLoad;
	}
	// message 1 requests a new ad load
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
							if (mTestDevice!=null&&mTestDevice.length()>0) {
								ad.loadAd(m_Key,
									new AdRequest.Builder().addTestDevice(mTestDevice)
											.build());
							} else {
								ad.loadAd(m_Key,
										new AdRequest.Builder().build());
							Log.e(m_logTag, "loadAd");
							
					}	
				} catch (Exception e) {
					// If starting a load throws, it is reported as a failed load, and no further
					// retry is scheduled from here.
					admgr.onVideoAdFinish( AdmobVideo.this,false,index);
					Log.e(m_logTag, "Exception: " +e.getMessage());
				}
			}
			super.handleMessage(msg);
		}
	};

}
