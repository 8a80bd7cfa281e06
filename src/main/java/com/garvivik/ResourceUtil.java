/*
 * Looks up resources by name in the app's own package and loads bitmaps from its assets.
 */
package com.garvivik;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtil {

	public static String releaseDate = "2017-12-22" ;
	
	
	public static  int getLayoutId(Context context,String name) {
		// Returns 0 when no resource has this name, and callers treat 0 as missing.
		return context.getResources().getIdentifier(name, "layout",
				context.getPackageName());
	}

	public static int getViewId(Context context,String name) {
		return context.getResources().getIdentifier(name, "id",
				context.getPackageName());
	}

	public static BitmapDrawable loadAssetBitmap(Context context,String file)
	{
		AssetManager assets = context.getResources().getAssets();
		BitmapDrawable bmp = null;
		try {
			InputStream input = assets.open(file);
			bmp = new BitmapDrawable(input) ;
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// null when the asset can't be opened.
		return bmp;
	}

}
