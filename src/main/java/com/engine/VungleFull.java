/*
 * Wraps a Vungle placement as a full-screen ad that AdMgr drives through the FullAdObj interface.
 * The constructor starts SDK initialization if needed, with Android ID opt-out, then LoadAd posts
 * message 1 after 2 seconds. The handler re-posts every 2 seconds until the SDK is initialized,
 * then calls Vungle.loadAd with loadCall. Load results and playback ends or errors go to
 * AdMgr.onFullAdFinish with the resolved index. Errors schedule a reload after 30 seconds and may
 * re-run initialization through checkInitStatus, while a finished ad reloads right away. Show
 * plays only when forced and the SDK can play the placement.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

public class VungleFull implements FullAdObj {
	AdMgr admgr=null;
	/**
	 * Resolved lazily by GetIndex; -1 means not yet resolved.
	 */
	int index = -1;
	Activity context;
	protected final String userid;
	protected final String placementId;
	boolean bShowAd = false; // is full ad showing?
	String m_logTag = "Wedo1AdMgr_VungleFull";
	public VungleFull(final String userid, final String placementId,final AdMgr manager,Activity context) {

		this.userid = userid;
		this.admgr = manager;
		this.context = context;
		this.placementId = placementId;
		// Initialization is asynchronous, so LoadAd does not wait for it; the handler polls the
		// SDK state instead.
		this.initSDK();
				
		LoadAd();
	}
	
	private void initSDK()
	{
		// Skips init when the SDK is already initialized, so several instances, or repeated calls
		// from checkInitStatus, never re-initialize a running SDK.
		if(!Vungle.isInitialized())
		{
			final VungleSettings settings = new VungleSettings.Builder()
			.setAndroidIdOptOut(true)
			.build();
			
			 Vungle.init(this.userid, context.getApplicationContext(), new InitCallback() {
			     @Override
			     public void onSuccess() {
			         // Initialization has succeeded and the SDK is ready to load an ad or play one if there
			         // is one pre-cached.
			    	 Log.e(m_logTag, "Init success");
			     }
			
			     @Override
			     public void onError(Throwable throwable) {
			    	 Log.e(m_logTag, "Init error");
			    	 throwable.getLocalizedMessage();
			     }
			
			     @Override
			     public void onAutoCacheAdAvailable(String placementId) {
			         Log.e(m_logTag, "onAutoCacheAdAvailable "+ placementId);
			     }
			 }, settings);
		}
	}
	
	private void checkInitStatus(Throwable throwable)
	{
        try {
            // A cause that is not a VungleException fails this cast, and the ClassCastException is
            // only logged below.
            VungleException ex = (VungleException) throwable;
            Log.d(m_logTag, "" + ex.getExceptionCode());

            // code 9: SDK not initialized, so initialize it again
            if (ex.getExceptionCode() == 9) {
                initSDK();
            }
        }catch (ClassCastException e) {
            Log.d(m_logTag, e.getMessage());
        }
	}
	
	/**
	 * Resolves the index once and caches it, so later config changes are ignored. A non-numeric
	 * "[vungle_full]" value, or any other exception, falls back to the manager's full-ad counter.
	 */
	public int GetIndex() {
		try{
			if(index==-1)
			{
				String str = admgr.GetCfgString("[vungle_full]", context);
				if(str!=null &&str.length()>0)
				{
					index = Integer.parseInt(str);
				}
				else {
					index = admgr.GetFullAdIdCounter();
				}
			}
			return index;
		}catch(Exception e){
			index = admgr.GetFullAdIdCounter();
			return index;
		}
	}

	public void LoadAd() {
    	// The first load attempt happens 2 seconds after this call.
    	handler.sendEmptyMessageDelayed(1,2000);
    }
	
	
	 // message 1 loads the placement, retrying until the SDK is initialized
	 private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					try {
								if(Vungle.isInitialized())
								{
									Vungle.loadAd(placementId, loadCall);
									Log.e(m_logTag, "Vungle.loadAd "+ placementId);
								}else{
									handler.sendEmptyMessageDelayed(1,2000);
									Log.e(m_logTag, "not  Initialized delay 2000 try again"+ placementId);
								}
						} catch (Exception e) {
						// Uses the index field directly, which is still -1 if GetIndex has never
						// run.
						admgr.onFullAdFinish(VungleFull.this,false,index);
						Log.e(m_logTag, " Exception "+ placementId);
					}
				}
				super.handleMessage(msg);
			}
		};
	
		public final LoadAdCallback loadCall = new LoadAdCallback() {
		    @Override
		    public void onAdLoad(String id) {
		        //Ad has loaded with the placement id that matches the one requested.
		    	 Log.e(m_logTag, "onAdLoad "+ id);
		    	// Load events for other placements are ignored, because the callback can fire for
		    	// any placement id.
		    	if(placementId.equals(id))
		    	{
		    		admgr.onFullAdFinish(VungleFull.this,true,GetIndex());
		    	}
		    }

		    @Override
		    public void onError(String id, Throwable cause) {
		        //Ad load event was unsuccessful.
		    	if(placementId.equals(id))
		    	{
		    		admgr.onFullAdFinish(VungleFull.this,false,GetIndex());
		    		// After a failed load, the next attempt waits 30 seconds, and the cause is
		    		// checked to see whether the SDK needs initializing again.
		    		handler.sendEmptyMessageDelayed(1,30000);
			    	checkInitStatus(cause);
		    	}
		    }
		};
	
		public final PlayAdCallback listener = new PlayAdCallback() {
		    @Override
		    public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
		        // Ad viewing has ended.
		    	 Log.e(m_logTag, "onAdEnd "+ placementReferenceId);
		    	 if(placementId.equals(placementReferenceId))
			    {
		    		 // The end of playback is reported with false, bShowAd is cleared, and a new
		    		 // ad is requested immediately.
		    		 admgr.onFullAdFinish(VungleFull.this,false,GetIndex());
		    		 bShowAd = false;
		    		 handler.sendEmptyMessage(1);
			    }
		    	 
		    }

		    @Override
		    public void onAdStart(String id) {
		        // Ad viewing has begun.
		    	 Log.e(m_logTag, "onAdStart "+ id);
		    	 if(placementId.equals(id))
		    	{
		    		 // When playback starts, AdMgr hides its other ads, increments its shared
		    		 // fullAdShowTimes counter, and this object marks itself as showing.
		    		 admgr.hideAd();
		    		 admgr.fullAdShowTimes++;
		    		 bShowAd = true;
		    	}
		    }

		    @Override
		    public void onError(String id, Throwable cause) {
		        // Ad playback has encountered an error.
		    	 if(placementId.equals(id))
			    {
		    		 // A playback error clears bShowAd, reports to AdMgr, schedules a reload in
		    		 // 30 seconds and checks initialization.
		    		 bShowAd = false;
		    		 admgr.onFullAdFinish(VungleFull.this,false,GetIndex());
		    		 handler.sendEmptyMessageDelayed(1,30000);
			    	 checkInitStatus(cause);
				}
		    }
		};
	
	@Override
	public boolean IsShow() {
		return bShowAd;
	}
	@Override
	public void Show(boolean forceShow) {
		// With forceShow false nothing plays, even when an ad is cached; both failure cases are
		// only logged.
		if(forceShow && Vungle.canPlayAd(placementId))
		{
			Vungle.playAd(placementId,null,listener);
			Log.e(m_logTag, "showfullad "+ placementId);
		}
		else
		{
			if(forceShow)
			Log.e(m_logTag, "can't show vungle full ad canPlayAd return false");
			else Log.e(m_logTag, "show flag is false");
		}
		
		
	}
	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		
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
	public void OnDestroy() {
		
	}
	@Override
	public void OnHome() {
		
	}
	@Override
	public void OnBackPress() {
		
	}
	@Override
	public void OnRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
	}
}
