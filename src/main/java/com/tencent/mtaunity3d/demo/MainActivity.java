/*
 * Extends the Unity player activity with a native confirmation dialog. DisplayDialog posts message
 * code 1 to a handler built in onCreate, and that handler shows a dialog whose ok button sends
 * ON_OFF_Light to the Main Camera object in Unity. Activity starts go through a static wrapper
 * that logs the call, drops a null intent and reports the intent before starting it. Every touch
 * is reported before normal dispatch.
 */
package com.tencent.mtaunity3d.demo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built without a looper argument, so it binds to the thread running onCreate, which is
		// the main thread; code in handleMessage may therefore create and show views.
		handler = new Handler(){
    		@Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what)
                {
                	case 1:
        				System.out.println("show dialog!!!!!!!!!!!!!!!!!!!!!!!!!!");
                		showLightDialog("tip","Are you sure want to on/off the light?", true);
                		break;
                }
            }
    	};
	}
	/**
	 * Only queues message 1, so it can be called from any thread. The handler stays null until
	 * onCreate has run, so a call before that throws NullPointerException.
	 */
	public void DisplayDialog()
	{
		Message msg =new Message();
		msg.what =1;
		handler.sendMessage(msg);
	}
    /**
     * 展示登录界面
     */
    void showLoginActivity() {
		MainActivity.safedk_MainActivity_startActivity(this, new Intent(this, LoginActivity.class));
    }

    void showLightDialog(String title,String message, boolean cancelAble) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
    	builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int arg1) {
				// The object and method names must match the Unity scene exactly; the message
				// carries an empty string argument.
				UnityPlayer.UnitySendMessage("Main Camera", "ON_OFF_Light", "");
	            d.dismiss();
			}
	    });

    	builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int arg1) {
	            d.dismiss();
			}
	    });

    	Dialog dialog = builder.create();
    	// cancelAble only affects taps outside the dialog; the back key can still cancel it
    	// because setCancelable is left at its default.
    	dialog.setCanceledOnTouchOutside(cancelAble);
    	dialog.show();
    }
	
    public static void safedk_MainActivity_startActivity(com.tencent.mtaunity3d.demo.MainActivity mainActivity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tencent/mtaunity3d/demo/MainActivity;->startActivity(Landroid/content/Intent;)V");
		// Returns before reporting or starting, so a null intent never reaches startActivity.
		if (intent == null)
		{
			return;
		}
		BrandSafetyUtils.detectAdClick(intent, "com.tencent");
		mainActivity.startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	// The touch is reported first, and the return value is whatever normal dispatch gives, so
    	// event handling is unchanged.
    	DetectTouchUtils.activityOnTouch("com.tencent", ev);
    	return super.dispatchTouchEvent(ev);
    }
}
