package com.garvivik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The ads cache (/data/data/<package>/ads_cache/: the config "remote", the "get" list, and one
 * folder per ad with its ad.zip), downloads, zips and clicks.
 */
public final class AdFileHelper
{
	private static Context appContext;

	public static void init(Context context)
	{
		appContext = context.getApplicationContext();
	}

	public static String getBaseDir()
	{
		// 和AdMgr.GetCfgString读取的是同一个目录
		return "/data/data/" + appContext.getPackageName() + "/ads_cache/";
	}

	/**
	 * Saves what an HTTP GET of the URL answers into the file; a failed download leaves the file
	 * as it was.
	 */
	public static boolean downloadFile(String url, String path)
	{
		if (url == null || url.length() == 0)
			return false;
		File tmp = new File(path + ".tmp");
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			makeDirs(tmp.getParent());
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			out.close();
			in.close();
			return tmp.renameTo(new File(path));
		}
		catch (IOException e)
		{
			Log.e("WDAD", "download " + url + ": " + e);
			tmp.delete();
			return false;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	public static byte[] readEntryBytes(String zipFile, String entryName)
	{
		try
		{
			ZipFile zip = new ZipFile(zipFile);
			try
			{
				ZipEntry entry = zip.getEntry(entryName);
				if (entry == null)
					return null;
				InputStream in = zip.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;)
					out.write(buf, 0, n);
				in.close();
				return out.toByteArray();
			}
			finally
			{
				zip.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static BitmapDrawable loadEntryDrawable(String zipFile, String entryName)
	{
		byte[] data = readEntryBytes(zipFile, entryName);
		if (data == null)
			return null;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bmp == null ? null : new BitmapDrawable(bmp);
	}

	public static void makeDirs(String path)
	{
		new File(path).mkdirs();
	}

	public static void deleteDir(String path)
	{
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
			{
				if (f.isDirectory())
					deleteDir(f.getPath());
				else
					f.delete();
			}
		dir.delete();
	}

	/**
	 * The region rule that Ad.run and Ad.prepareAd follow: the device's country, unless
	 * Ad.force_special_area says otherwise.
	 */
	public static boolean isChinaDevice(Context context)
	{
		if (Ad.force_special_area == 1)
			return true;
		if (Ad.force_special_area == 2)
			return false;
		return Locale.getDefault().getCountry().indexOf("CN") >= 0;
	}

	/**
	 * The address of the config for this version of the app, which "[php]" asks for.
	 */
	public static String getVersionKey(Context context)
	{
		return Ad.configUrl + versionQuery(context);
	}

	/**
	 * AdService's address of the config for this version of the app.
	 */
	public static String localConfigPath(Context context)
	{
		return AdService.configUrl + versionQuery(context);
	}

	private static String versionQuery(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return "?version=" + info.versionCode;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Makes the GET requests that the downloaded "get" file lists, one address a line.
	 */
	public static void requestGet(String path)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(path));
			for (String line; (line = reader.readLine()) != null;)
			{
				line = line.trim();
				if (line.length() == 0)
					continue;
				HttpURLConnection conn = (HttpURLConnection) new URL(line).openConnection();
				Log.i("WDAD", "get " + line + ": " + conn.getResponseCode());
				conn.disconnect();
			}
			reader.close();
		}
		catch (IOException e)
		{
			Log.e("WDAD", "get: " + e);
		}
	}

	static void writeUseTime(String adDir)
	{
		try
		{
			makeDirs(getBaseDir() + adDir);
			FileOutputStream out = new FileOutputStream(getBaseDir() + adDir + "/time");
			out.write(String.valueOf(System.currentTimeMillis()).getBytes());
			out.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * An ad not used (prepared or shown) for longer than the full ads' reset interval
	 * ("[fullad_reflashsec]") has timed out.
	 */
	public static boolean isStale(Context context, String adDir)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(getBaseDir() + adDir + "/time"));
			long used = Long.parseLong(reader.readLine().trim());
			reader.close();
			return Ad.GetFullAdResetInterval() > 0
					&& System.currentTimeMillis() - used > Ad.GetFullAdResetInterval() * 1000L;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Whether the notification of this ad was already posted.
	 */
	public static boolean isShown(String adDir)
	{
		return new File(getBaseDir() + adDir + "/shown").exists();
	}

	public static void markShown(String adDir)
	{
		try
		{
			makeDirs(getBaseDir() + adDir);
			new File(getBaseDir() + adDir + "/shown").createNewFile();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Opens the click's target: a package name opens its store page, a URL opens as it is. A store
	 * page opens in Google Play when it is installed, and then this returns true; else it opens in
	 * the browser at the web store's address.
	 */
	public static boolean recordClick(Context context, String title, String target, String event)
	{
		Log.i("WDAD", event + " click: " + title + " -> " + target);
		String url = target.indexOf("://") >= 0 ? target : "market://details?id=" + target;
		boolean google = false;
		if (url.startsWith("market://"))
		{
			for (PackageInfo p : context.getPackageManager().getInstalledPackages(0))
				if (p.packageName.equals("com.android.vending"))
					google = true;
			if (!google)
				url = url.replaceFirst("market://", "https://play.google.com/store/apps/");
		}
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (google)
			it.setPackage("com.android.vending");
		try
		{
			context.startActivity(it);
		}
		catch (Exception e)
		{
			Log.e("WDAD", "click: " + e);
		}
		return google;
	}
}
