package com.garvivik;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * The full-screen ad that Ad.ShowAd starts: it shows Ad.currentAdImage, a tap opens the ad's
 * target, and closing it asks for the next ad.
 */
public class WD1Main extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setImageDrawable(Ad.currentAdImage);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				AdFileHelper.recordClick(WD1Main.this, Ad.currentAdTitle, Ad.currentAdDir, "FULLAD");
				finish();
			}
		});
		setContentView(image);

		if (Ad.listener != null)
			Ad.listener.OnAdShowed();
	}

	@Override
	public void finish()
	{
		super.finish();
		if (Ad.listener != null)
			Ad.listener.OnAdDismissed();
		Ad.postReload();
	}
}
