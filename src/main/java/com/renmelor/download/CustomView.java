/*
 * Base LinearLayout for the download screens: it loads a title image from the app assets once at
 * construction and, on init(), lays itself out vertically with a drawable that centers that image.
 * The subclasses shown call super.init() first, so the background is set before they build their
 * dialogs. addButton is a shared helper that creates an evenly weighted button and appends it to a
 * given row.
 */
package com.renmelor.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class CustomView extends LinearLayout implements IDownloadView
{
	Bitmap bmpBg = null;
	protected Context context;
	protected Handler mHandler;
	
	protected static final float TEXT_BODY_SIZE = 16.0f;
	
	public CustomView(Context context)
	{
		super(context);
		this.context = context;
		AssetManager assetManager = context.getAssets();
		
		// If the asset cannot be opened or read, bmpBg stays null and the background draws
		// nothing.
		try
		{
			InputStream in = assetManager.open("downloadcontent/title.png");
			bmpBg = Bitmap.createBitmap(BitmapFactory.decodeStream(in));
			in.close();
		}
		catch(IOException e)
		{
			bmpBg = null;
		}
	}
	
	public void clean()
	{
	}

	public void init()
	{
		showBackground();
	}

	public void resume()
	{
	}

	public static Button addButton(Context context, LinearLayout view, String label)
	{
		Button mBtn = new Button(context);
		// A weight of 1 makes buttons added to the same row share its width equally.
		mBtn.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		mBtn.setPadding(15, 15, 15, 15);
		mBtn.setTextSize(TEXT_BODY_SIZE);
		mBtn.setText(label);
		
		view.addView(mBtn);
		
		return mBtn;
	}
	
	protected void showBackground()
	{
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setOrientation(VERTICAL);
		setGravity(Gravity.TOP);
		this.setBackgroundDrawable(new BackgroundDrawable());
	}
	
	class BackgroundDrawable extends Drawable 
	{

		@Override
		public void draw(Canvas canvas)
		{
			if(bmpBg != null)
			{
				// Shifting right by one halves the leftover space to center the image: a 480-wide
				// canvas and a 300-wide bitmap give x = 90. A bitmap larger than the canvas gets a
				// negative offset, so its edges are cut off equally.
				canvas.drawBitmap(bmpBg, (canvas.getWidth() - bmpBg.getWidth())>>1, (canvas.getHeight() - bmpBg.getHeight())>>1, null);
			}
		}

		@Override
		public int getOpacity()
		{
			return 0;
		}

		@Override
		public void setAlpha(int alpha)
		{
		}

		@Override
		public void setColorFilter(ColorFilter cf)
		{
		}
		
	}
}
