/*
 * Draws an image view clipped to a rounded rectangle with a white border.
 */
package com.garvivik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;

final class RoundedImageView extends AppCompatImageView {

	/**
	 * Scales both the corner radius and the stroke width; at 1.0 each is 10 px.
	 */
	float density = 1.0f ;
	
	public RoundedImageView(Context context)
	{
		super(context);   
	}
	
	 
	@Override
	@SuppressLint({ "DrawAllocation", "InlinedApi" })
	protected final void onDraw(Canvas canvas)
	{
		try{
			
		// clipPath on a hardware-accelerated canvas isn't supported on older Android versions, so
		// the view switches to a software layer.
		if (canvas.isHardwareAccelerated())
		   setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    
		// The paint is created once and reused across draws.
		if(borderPaint==null)
		{
			borderPaint = new Paint() ;
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(density*10);
		}
		
		Path path = new Path();
		int width = this.getWidth();//获取布局宽度
		int height = this.getHeight();//获取布局高度
		path.addRoundRect(new RectF(0, 0, width, height),//第一个参数为Rect,记录矩形坐标位置
			density*10f,density*10f,//x方向上的圆角半径   //y方向上的圆角半径
			Path.Direction.CCW );//设置转向
	    // The stroke is centred on the outline, so only its inner half falls within the view, and
	    // the image drawn after the clip covers it wherever the image is opaque.
	    canvas.drawPath(path, borderPaint);//设置为边框样式
		canvas.clipPath(path);//让视图按照path的剪辑区域大小进行剪切
		super.onDraw(canvas);
	
		}catch(Exception ex)
		{
			Log.e("ADSDK AD ERROR","Error Draw");
		}
	}
	private Paint borderPaint;
}
