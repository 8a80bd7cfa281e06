/*
 * Keeps the ad timing state in static fields and persists it as one comma-separated line in the
 * app-private file "adtime". Call loadTimes before reading the fields; saveTimes writes all six
 * persisted values back together.
 */
package com.garvivik;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class AdTimeStore {

	public static long lastShowTime=0; // 上一次弹出界面时间
	public static long lastFetchTime=0;
	public static long intervalMillis=0; //弹出界面间隔时间
	public static long lastCheckTime = 0;
	public static long lastCacheTime = 0;

	public static int extraCountA = 0;
	public static int extraCountB = 0;
	
protected static void loadTimes(Context context)
{
	try{
		FileInputStream inputStream = context.openFileInput("adtime"); 
		// Assumes available() covers the whole small file.
		byte[] buffer = new byte[inputStream.available()];
		inputStream.read(buffer);
		String times = new String(buffer);
		inputStream.close();

		// Field order matches saveTimes: "1000,3600000" sets lastShowTime to 1000 and
		// intervalMillis to 3,600,000. A bad field throws, so it and later fields keep their
		// previous values.
		String[] list = times.split(",");
		if(list.length>0)
		{
			lastShowTime = Long.parseLong(list[0]);
		}
		if(list.length>1)
		{
			intervalMillis = Long.parseLong(list[1]);
		}
		if(list.length>2)
		{
			lastFetchTime = Long.parseLong(list[2]);
		}
		if(list.length>3)
		{
			lastCacheTime = Long.parseLong(list[3]);
		}
		if(list.length>4)
		{
			extraCountA = Integer.parseInt(list[4]);
		}
		if(list.length>5)
		{
			extraCountB = Integer.parseInt(list[5]);
		}
		

	}catch(Exception e)
	{
		
	}
	
}

protected static void saveTimes(Context context,boolean showTime)
{
	try{
		// true stamps lastShowTime with now before writing; false writes the current values
		// unchanged.
		if(showTime) 
		{
			lastShowTime = System.currentTimeMillis();
		}
		
		FileOutputStream outStream = context.openFileOutput("adtime", Context.MODE_PRIVATE); 
		outStream.write((""+lastShowTime+","+intervalMillis+","+lastFetchTime+","+lastCacheTime+","+extraCountA+","+extraCountB).getBytes());
		outStream.close();
	}catch(Exception e)
	{
		
	}
}
}
