/*
 * Wraps a Unity Ads rewarded placement so that AdMgr can drive it through the VideoAdObj
 * interface. The constructor picks a slot index, initializes the SDK with the listener and posts
 * message 1 after one second. The handler then checks every 2 seconds until the SDK is initialized
 * and loads the placement. Readiness is asked of the SDK each time rather than kept in a field.
 * Each finished view triggers the next load. Destroy unregisters the listener and stops the
 * polling; the other lifecycle hooks are empty.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityVideo implements VideoAdObj{
	
	AdMgr admgr=null;
	Activity context;
	boolean isShow = false; // is video playing
	int index = -1;
	String m_Key;
	String m_Placement;
	/**
	 * Every callback except onUnityAdsError ignores placement ids other than m_Placement, because
	 * the SDK listener can report events for any placement.
	 */
	private final IUnityAdsListener listener = new IUnityAdsListener() {
	    @Override
	    public void onUnityAdsReady(String placementId) {
	    	Log.e("UnityAds", "RewardAd onUnityAdsReady" + placementId);
	    	if(m_Placement.equals(placementId))
	    	{
	    		admgr.onVideoAdFinish( UnityVideo.this,true,index);
	    	}
	    }

	    @Override
	    public void onUnityAdsStart(String placementId) {
	    	Log.e("UnityAds", "RewardAd onUnityAdsStart" + placementId);
	    	if(m_Placement.equals(placementId))
	    	{
	    		
	    		isShow =true;
	    	}
	    }

	    @Override
	    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
	    	Log.e("UnityAds", "RewardAd onUnityAdsFinish" + placementId);			
	    	if(m_Placement.equals(placementId))
	    	{
	    		// Only a COMPLETED finish counts as a rewarded view. Any other finish state still
	    		// clears isShow and requests the next load.
	    		if(result == UnityAds.FinishState.COMPLETED)
	    		{
	    			admgr.onVideoAdCompleted( UnityVideo.this,true);
		    	}
	    		isShow = false;
	    		handler.sendEmptyMessage(1);
	    	}
	    }

	    @Override
	    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
	    	Log.e("UnityAds", "RewardAd onUnityAdsError "+ message);		
	    	// This callback is not filtered by placement, so any SDK error is reported to AdMgr as
	    	// a failed load for this index.
	    	admgr.onVideoAdFinish( UnityVideo.this,false,index);
	    }
	};
	public UnityVideo (String id,String placement,AdMgr mgr,Activity act)
	{
		admgr=mgr;
		context=act;
		m_Key = id;
		m_Placement = placement;
		
		
		try{
			if(index==-1)
			{
				// Same index rule as in GetIndex, but a non-numeric "[unity_video]" value falls
				// back to the manager's counter through the catch.
				String str = admgr.GetCfgString("[unity_video]", act);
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
	
		UnityAds.initialize(context, m_Key, listener);
		// Removing the listener before adding it keeps it registered exactly once, even though
		// initialize already received it.
		UnityAds.removeListener(listener);
		UnityAds.addListener(listener);
		// The first load is deferred by one second; the handler keeps polling until initialization
		// has finished.
		handler.sendEmptyMessageDelayed(1,1000);
	}
	
	@Override
	public int GetIndex() {
		// The config is read again on every call and overrides the stored index when it is
		// a number; otherwise the stored index is kept.
		String str = admgr.GetCfgString("[unity_video]", context);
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
		UnityAds.removeListener(listener);
		handler.removeMessages(1);
	}

	@Override
	public void OnStart() {

	}

	@Override
	public void OnStop() {

	}

	@Override
	public void OnPause() {
	}

	@Override
	public void OnResume() {
	}

	@Override
	public void OnBackPress() {

	}

	@Override
	public void OnRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

	}
	
	@Override
	public void ShowVideo() 
	{
		// Does nothing when the SDK reports the placement as not ready.
		if(IsVideoReady()){
			UnityAds.show(context, m_Placement);
		}
	}
	

	@Override
	public boolean IsVideoShow() {
		return this.isShow;
	}
	@Override
	public boolean IsVideoReady() {
		return UnityAds.isReady(m_Placement);
	}
	// message 1 loads the placement, retrying until the SDK is initialized
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
							if (UnityAds.isInitialized()) {
								
								UnityAds.load(m_Placement);
							} else {
								
								handler.sendEmptyMessageDelayed(1,2000);
							}	
				} catch (Exception e) {
				}
			}
			super.handleMessage(msg);
		}
	};

}
