/*
 * Shows a "more games" web page in a WebView, picked by the device country and by whether the Play
 * Store package is installed, and routes every link the page opens. onCreate builds the layout and
 * loads the start URL, then installs a client whose shouldOverrideUrlLoading classifies each URL
 * with getUrlType. It then hands the URL to loadurl (an external viewer, started on a background
 * thread), to loadmarket (a store intent) or to finish. The lifecycle and key overrides only call
 * the superclass.
 */
package com.garvivik.DarkestCastle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Locale;

public class EngineMoreGames extends Activity {

	private WebView mWebView;
	private RelativeLayout relativeLayout;
	private ProgressBar mProgressBar;
	/**
	 * URL categories that getUrlType returns and the WebView client switches on.
	 */
	public static final int Web_Normal = 0;
	public static final int Web_Http=1;
	public static final int Web_Market=2;
	public static final int Web_Close=3;
	
	public static String homeUrl="http://m.games.example/android/moregames/en/index.html";
	public static String selmarketUrl="http://m.games.example/android/moregames/en/market/index.html";
	public static String cnhomeUrl="http://m.games.example/android/moregames/zh/index.html";
	public static String cnselmarketUrl="http://m.games.example/android/moregames/zh/market/index.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		relativeLayout=new RelativeLayout(this);
		setContentView(relativeLayout);
		mProgressBar= new ProgressBar(this);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(30,30);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mProgressBar.setLayoutParams(params);
		relativeLayout.addView(mProgressBar);
		
		mWebView=new WebView(this);
		RelativeLayout.LayoutParams lParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayout.addView(mWebView, lParams);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false); //disable zoom support
		mWebView.getSettings().setBuiltInZoomControls(true); //add zoom controls
		
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); //set  inside web view
		 
		mWebView.requestFocus();
		
		
		
		// Looks for the Play Store package name among the installed packages and stops at the
		// first match.
		boolean marketExist=false;
		List<PackageInfo> packages= getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packages.size(); i++)
		{
			PackageInfo p=packages.get(i);
			if(p.packageName.equals("com.android.vending")){
				marketExist=true;
				break;
			}
		}
		
		Locale locale=Locale.getDefault();
		// A country of "CN" gives 0 and selects the Chinese pages, while "US" or an empty country
		// gives -1 and selects the English ones.
		int cnPos=locale.getCountry().indexOf("CN");
		if(cnPos!= -1){
			// With the store installed, the general index loads. Without it, the market-selection
			// page loads instead.
			if(marketExist){
				mWebView.loadUrl(cnhomeUrl);	
			}else{
				mWebView.loadUrl(cnselmarketUrl);	
			}
	
			
		}else{
			
			if(marketExist){
				mWebView.loadUrl(homeUrl);
			}else{
				mWebView.loadUrl(selmarketUrl);
			}
				
		}
		
		
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every URL means the WebView itself never navigates. Links of
				// unknown type, such as https ones, also go to loadurl.
				switch (getUrlType(url)) {
				case Web_Normal:
				case Web_Http:
					loadurl(view,url);
					break;
				case Web_Market:
					loadmarket(view,url);
					break;
				case Web_Close:
					finish();
					break;
				default:
					break;
				}
				
				return true;
			}
		});
		

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		return super.onKeyDown(keyCode, event);
	}

	public static int getUrlType(String url){
		if(url.contains("http://"))
			return Web_Http;
		else if(url.contains("market:"))
			return Web_Market;
		else if(url.contains("close:"))
			return Web_Close;
		else 
			return Web_Normal;
	}

	
	public void loadurl(WebView view, String url){
	// Any exception from startActivity, such as no app handling the URI, is printed and dropped.
	// NEW_TASK opens the viewer in its own task.
	new Thread(){
	@Override
	public void run() {
		try {
			Uri uri=Uri.parse(url);
			Intent intent=new Intent(Intent.ACTION_VIEW,uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			EngineMoreGames.this.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	}.start();
		
		
	}
	public void loadmarket(WebView view, String url)
	{
		
	 try {
		Uri uri=Uri.parse(url);
		Intent intent=new Intent(Intent.ACTION_VIEW,uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		EngineMoreGames.this.startActivity(intent);
	} catch (Exception e) {
		// no market app: fall back to the web store page
		String url2=url.replaceFirst("market://","https://play.google.com/store/apps/");
		loadurl(view,url2);
		
	}
	}
}
