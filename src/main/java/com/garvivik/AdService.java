/*
 * Runs as a single background thread that picks a regional ad config source, fetches or reuses up
 * to two ad entries, downloads each entry's zip and posts one notification per ad, then schedules
 * its own next run with a Timer. launch is the only entry point; it guards the static instance so
 * at most one thread runs, and run clears instance again at the end so the timer's next launch can
 * start a fresh thread. appContext, targetPackage and the AdTimeStore statics are shared across
 * runs, while activeAds and pendingAds belong to one run's instance. When targetPackage is null
 * the interval gate and the shown-once markers apply; when it is set, both are skipped.
 */
package com.garvivik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class AdService extends Thread{

	public static String configUrl = null;
	public static String backupConfigUrl = null;
	public static String localConfigUrl = null;
	
	static Context appContext = null;
	static AdService instance = null;
	static String targetPackage = null;
	
	private String cachePath = "";
	
	/**
	 * Ads whose cached version matches the remote one; their zip is downloaded only if missing.
	 */
	private HashMap<String,AdEntry> activeAds = new HashMap<String,AdEntry>();
	/**
	 * Ads that are new or whose version changed; their zip is always downloaded again.
	 */
	private HashMap<String,AdEntry> pendingAds = new HashMap<String,AdEntry>();
	
	private AdService(Context context,String packageName){
		AdService.appContext = context;
		AdService.targetPackage = packageName ;
	}
	
	public static void launch(Context context,String packageName) 
	{
		// A string literal is interned, so every caller in the process locks the same object.
		synchronized ("ADSERVICE") 
		{
			AdFileHelper .init(context);
			 
			AdTimeStore.loadTimes(context);
			
			if(instance==null)
				try {
					
					instance = new AdService(context,packageName);
					instance.start();
					
				} catch (Exception e) {
					// Clearing instance lets a later launch try again instead of being blocked by
					// a thread that never started.
					instance = null;
				} ;
		}
		
	}
	
	static Timer timer = null;
	
	private void scheduleRun()
	{
		if(timer==null)
		{
			timer = new Timer();
			long intv = AdTimeStore.intervalMillis ;
			// Intervals under two minutes fall back to four hours: an intervalMillis of 0 gives a
			// delay of 14,400,000 ms.
			if(intv<2*60*1000) intv = 4*60*60*1000 ;
			timer.schedule(new TimerTask() { public final void run() { 
					
					 // timer must be cleared before launch so the new run's scheduleRun can create
					 // the next timer.
					 timer = null;
					 AdService.launch(AdService.appContext,AdService.targetPackage);
					 
					} }, intv );
		}
	}
	
	public final void run()
	{
		
		cachePath = AdFileHelper.getBaseDir() + "remote";
		
		String pkg = appContext.getApplicationInfo().packageName ;
		if(targetPackage!=null)
			pkg = targetPackage;
		
		String country =  java.util.Locale.getDefault().getCountry() ;
		if(country.indexOf("CN")>=0)
		{
			configUrl = "http://cfg.adhost.example/android/ads/cfg/zh/"  + pkg + ".dat" ;
			backupConfigUrl = "http://cfgbk.adhost.example/android/ads/cfg/zh/"  + pkg + ".dat" ;
		}else
		{
			configUrl = "http://cfg.adhost.example/android/ads/cfg/en/"  + pkg + ".dat" ;
			backupConfigUrl = "http://cfgbk.adhost.example/android/ads/cfg/en/"  + pkg + ".dat" ;
		}
		localConfigUrl = AdFileHelper.localConfigPath(appContext);
		
		boolean updateShowTime = false;
		
		try{
			
 
			int layoutId  = ResourceUtil.getLayoutId(appContext, "icz_notification");
			// When the layout is missing, the thread ends here before instance is cleared or a
			// rerun is scheduled.
			if(layoutId==0)
			return ;
			
			boolean interval_time_ok=true;
			
			if(targetPackage==null)
			{
				long now = System.currentTimeMillis();
				// On the very first run this stamps lastShowTime with the current time, so with a
				// one-hour interval the first ads wait about an hour.
				if(AdTimeStore.lastShowTime==0)
					AdTimeStore.saveTimes(appContext,true);
				
				if(now<(AdTimeStore.lastShowTime+AdTimeStore.intervalMillis)) // 如果不是理想的显示时间，就退出sdk
				{
					interval_time_ok = false;
				}
			}
			
			
			if(!interval_time_ok)
			{
				instance = null; 
				// Saves without stamping, so lastShowTime keeps its old value and the same
				// deadline still applies next time.
				AdTimeStore.saveTimes(appContext,false);
				scheduleRun();
				return ;
			}else
			{
				updateShowTime = refreshAds();
				
				if(updateShowTime)
				{
					AdTimeStore.saveTimes(appContext,true);
				}
			}
			
		}catch(Exception ex)
		{}
		
		instance = null; 
		
		scheduleRun();
		
	}
	
	private boolean refreshAds()
	{
		//////////////////////////////////
		// 获得本地缓存的广告配置数据	
		String localCfg = null;
		String remoteCfg = null;
		File file ;
		try {
			
			// The cache must be read before any download, because the downloads below overwrite
			// this same file.
			file = new File(cachePath) ;
			if(file.exists())
			{
					FileInputStream inputStream = new FileInputStream(file);
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					localCfg = new String(buffer);
					inputStream.close();
			}

		} catch (IOException e) {
			 
			file = new File(cachePath) ;
			// A cache file that can't be read is removed so the next run doesn't fail on it again.
			if(file.exists())  file.delete();
			
			e.printStackTrace();
			
		}
		
		////////////////////////////////
		// 解析出本地缓存的app entries
			
			HashMap<String, AdEntry> caches = new HashMap<String, AdEntry>();
			
			AdEntry ent;
			// Entries are numbered 1 and 2, and the loop stops at the first missing number; cached
			// entries are kept only if isValid passes.
			if(localCfg!=null)
			for(int i=1;i<=2;i++)
			if(AdEntry.hasEntry(localCfg,i))
			{
				ent = new AdEntry(localCfg,i);
				if(ent.isValid()) caches.put(ent.id,ent);
			} else break;
		
		/////////////////////////////////////
		// 发起请求获取最新的远程广告配置
			
			boolean getcfg = AdFileHelper.downloadFile(configUrl, cachePath);
			// The backup source is tried only when the primary download fails, and both write to
			// cachePath.
			if(!getcfg)
				getcfg = AdFileHelper.downloadFile(backupConfigUrl, cachePath);
			if(getcfg)
			{
				
				try {
					
					file = new File(cachePath) ;
					if(file.exists())
					{
							FileInputStream inputStream = new FileInputStream(file);
							byte[] buffer = new byte[inputStream.available()];
							inputStream.read(buffer);
							remoteCfg = new String(buffer);
							inputStream.close();
							
							String  phpuse = AdEntry.getTagValue(remoteCfg, "[php]") ;
							// A nonzero [php] value redirects to the local config source; if that
							// download fails, the config already read stays in use.
							if(phpuse!=null && phpuse.length()>0)
							if(Integer.parseInt(phpuse)!=0)
							if(AdFileHelper.downloadFile(localConfigUrl, cachePath))
							{
								file = new File(cachePath) ;
								if(file.exists())
								{
										inputStream = new FileInputStream(file);
										buffer = new byte[inputStream.available()];
										inputStream.read(buffer);
										remoteCfg = new String(buffer);
										inputStream.close();
								}
							}
							
					}
			
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} catch (NumberFormatException e) {
				}
				
			}
		
		////////////////////////////////
		// 解析出要展示和安装的app entries
		
		HashMap<String, AdEntry> showTo = new HashMap<String, AdEntry>();
		
			if(remoteCfg!=null)
			for(int i=1;i<=2;i++)
			if(AdEntry.hasEntry(remoteCfg,i))
			{
				ent = new AdEntry(remoteCfg,i);
				showTo.put(ent.id,ent);
			} else break;
		
			
			
		AdEntry cache,show;
		if(showTo.size()>0)
		{
			Set<String> toids = showTo.keySet();
			for(String key : toids)
			{
				show = showTo.get(key);
				cache = caches.get(key);

				if(cache!=null)
				{
					// Matching keys are removed from caches, so the keys left over afterwards are
					// ids the remote config no longer lists.
					if(cache.version.equals(show.version) ) // 如果这个version此前下载过
					{
						activeAds.put(key,show);
					}else
					{
						pendingAds.put(key,show);
					}
					caches.remove(key);
					
				}else
				{
					pendingAds.put(key,show);
				}
			}
		}else
		{
			// When the remote config yields no entries, all cached ads are reused as active and
			// caches is emptied, so no ad directory is deleted.
			Set<String> tids = caches.keySet();
			for(String key : tids)
			{
				AdEntry ent1 = caches.get(key);
				if(ent1!=null)
					activeAds.put(key,ent1);
			}
			caches.clear();
		}
		
		/////////////////////////////////////////////////
		// 清除已不在远程配置中的广告资源目录
		
		for(String key : caches.keySet())
		{
			 
			show = caches.get(key);
			if(show!=null)
			{
				 AdFileHelper.deleteDir(AdFileHelper.getBaseDir() + show.id + "/");
			}
		}
		
		
		//////////////////////////////////
		// 清除activeAds列表中，已经安装的app id
		// 确认是否安装了市场App
		PackageManager pm = appContext.getPackageManager();
		List<PackageInfo> lst = pm.getInstalledPackages(0);
		boolean hasMarket = false;
		for(int i=0;i<lst.size();i++)
		{
			// An ad whose id equals an installed package name is dropped from both lists.
			if(activeAds.containsKey(lst.get(i).packageName))
			{
				activeAds.remove(lst.get(i).packageName);
			}else
			{
				if(pendingAds.containsKey(lst.get(i).packageName))
				{
					pendingAds.remove(lst.get(i).packageName);
				}
			}
			if(!hasMarket)
				hasMarket = (lst.get(i).packageName.equals("com.android.vending"));
			
		}
		
		/////////////////////////////////////////////
		// 确认是否满足显示interval时间到期
		if(targetPackage==null)
		{
			long prev_interval = AdTimeStore.intervalMillis; 
			// The [interval] and [forcead] tags are read from the cached config when no remote
			// config was fetched.
			if(remoteCfg==null) remoteCfg = localCfg; // 远程配置下载失败时，用本地缓存的配置
			String interval = AdEntry.getTagValue(remoteCfg, "[interval]");
			if(interval!=null) AdTimeStore.intervalMillis = Long.parseLong(interval);
			
			// A zero interval returns true without showing ads, and run then stamps lastShowTime
			// with now.
			if(AdTimeStore.intervalMillis==0) return true;
			
			// This holds when no interval was stored before; if the new interval has not yet
			// elapsed since lastShowTime, the method returns without showing ads.
			if(prev_interval<=0)
			{
				long keyTime = AdTimeStore.lastShowTime+AdTimeStore.intervalMillis;
				if(System.currentTimeMillis()<keyTime) return true; // 不展示广告
			}
			
			
			if(hasMarket)
			{
				// 确认是否允许在google play安装的情况下也显示其它广告
					String  forceAd = AdEntry.getTagValue(remoteCfg, "[forcead]") ;
					// A value that parseInt rejects throws out of refreshAds into run's catch, so
					// nothing is shown and nothing is stamped.
					if(Integer.parseInt(forceAd)==0)
					{
						// Moves the deadline forward by one interval: with lastShowTime T and a
						// four-hour interval it becomes T plus four hours. Returning false keeps
						// run from restamping it with now.
						AdTimeStore.lastShowTime+=AdTimeStore.intervalMillis;
						AdTimeStore.saveTimes(appContext,false);
						return false;  
					}
					
			}
		
		}
		////////////////////////////////////////
		// 开始展示与安装下载活动
			try{
				
				Set<String> tid = activeAds.keySet();
				for(String key:tid)
				{
					show = activeAds.get(key);
					if(show!=null)
					{
							// Active ads reuse an existing zip; pending ads pass force so their
							// zip is fetched again.
							if(downloadAd(show,false))
							{
								show.markShown();
								showNotification(show);
							}
					}					
				}
				
				tid = pendingAds.keySet();
				for(String key:tid)
				{
					show = pendingAds.get(key);
					if(show!=null)
					{
							if(downloadAd(show,true))
							{
								show.markShown();
								showNotification(show);
							}
					}					
				}
				
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true; 
	}
	
	private static boolean downloadAd(AdEntry ad,boolean force)
	{
		if(ad!=null)
		{
			// Each ad gets its own directory under the base dir, named by its id, and that
			// directory is removed when the ad leaves the remote config.
			String cachePath = AdFileHelper.getBaseDir() + ad.id + "/";
			AdFileHelper.makeDirs(cachePath);
			boolean success = true;
			
			// download ad zip ==> ad.zip
			if(ad.zipUrl!=null && ad.zipUrl.length()!=0)
			{
					File zipFile = new File(cachePath+"ad.zip") ;
					if(!zipFile.exists() || force)
					{
							success &= AdFileHelper.downloadFile(ad.zipUrl,zipFile.getPath()) ;
					}
			}
			
			// An ad without a zipUrl counts as a success, so its notification is still posted.
			return success ;
		}else return false;
	}

	private void showNotification(AdEntry ad) 
	{
		if(ad!=null)
		if(ad.type!=AdEntry.AdType.NONE)
		{
			if(targetPackage==null)
			if(AdFileHelper .isShown(ad.id)) { 	return ; } ;
			
			String cachePath = AdFileHelper.getBaseDir() + ad.id + "/";
				 
			NotificationManager mNotificationManager = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			//  显示文字
			HashMap<String,String> texts = ad.texts;
			// Text lookup goes from the device language to "en", then to an empty string.
			String text = texts.get(Locale.getDefault().getLanguage());
			if(text==null)
			{
				text = texts.get("en") ;
				if(text==null)
					text = "";
			}
			
			//  生成点击处理
			Intent intent = null;
			if(ad.type==AdEntry.AdType.LINK)
			{
				Uri target = Uri.parse(ad.targetUrl);
				// Store links open in the Play Store app when it is installed; otherwise they go
				// to a web page keyed by the ad id.
				if(ad.targetUrl.startsWith("market://") || ad.targetUrl.startsWith("https://play.google.com"))
				{
					boolean has_vending = false;
					PackageManager pm = appContext.getPackageManager();
					List<PackageInfo> lst = pm.getInstalledPackages(0);
					for(int i=0;i<lst.size();i++)
					{
						if(lst.get(i).packageName.equals("com.android.vending"))
						{	
						  intent = new Intent(Intent.ACTION_VIEW,target);
						  intent.setPackage("com.android.vending");
						  has_vending = true;
						  break;
						}
					}
					
					if(!has_vending)
					{
						target = Uri.parse("http://market.adhost.example/product.php?pkgname=" + ad.id) ;
						intent = new Intent(Intent.ACTION_VIEW,target);
					}
				}else
				{
					intent = new Intent(Intent.ACTION_VIEW,target);
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}else if(ad.type==AdEntry.AdType.ENGINE)
			{
				if(ad.zipUrl!=null && ad.zipUrl.length()!=0)
				{
					intent = new Intent();
					intent.putExtra("adPath",cachePath+"ad.zip");
					intent.putExtra("adID",ad.adId);
					// Passes the path of the cached remote config, which is the instance field,
					// not the per-ad local variable.
					intent.putExtra("remoteCfg",this.cachePath);
					intent.setClass(appContext, EngineAd.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			}
			
			// adId is both the request code and the notification id, so reposting the same ad
			// replaces its notification, and FLAG_UPDATE_CURRENT refreshes the intent extras.
			PendingIntent  pendingIntent = PendingIntent.getActivity(appContext,
					ad.adId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
			Notification notification = new Notification(
					android.R.drawable.ic_dialog_info, text, System.currentTimeMillis());

			notification.contentView = new RemoteViews(appContext.getPackageName(), ResourceUtil .getLayoutId(appContext, "icz_notification"));
			notification.contentView.setTextViewText(ResourceUtil.getViewId(appContext, "text"), text);

			// 添加图片
			
				if(ad.zipUrl!=null && ad.zipUrl.length()!=0)
				{
					String zipPath = cachePath+"ad.zip";
					
					BitmapDrawable bmpdraw = null ;
					// LINK ads prefer banner.png and fall back to icon.png; ENGINE ads always use
					// icon.png.
					if(ad.type==AdEntry.AdType.LINK)
						bmpdraw = AdFileHelper.loadEntryDrawable(zipPath, "banner.png");

					if(bmpdraw==null || ad.type==AdEntry.AdType.ENGINE)
					bmpdraw = AdFileHelper.loadEntryDrawable(zipPath, "icon.png");
					
					if(bmpdraw!=null)
						notification.contentView.setImageViewBitmap(ResourceUtil.getViewId(appContext, "image"),  bmpdraw.getBitmap());
						 
				}
				
			

			notification.contentIntent = pendingIntent;
		 
			// 显示通知
			mNotificationManager.notify(ad.adId, notification);
			
			if(targetPackage==null)
			AdFileHelper .markShown(ad.id);
			 
		}
	}
}
