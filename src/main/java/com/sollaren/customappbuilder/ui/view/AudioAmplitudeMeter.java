/*
 * Draws a horizontal level bar whose length follows the last value passed to setAmplitude: green
 * up to half the width, yellow up to 80 percent, red beyond that. onSizeChanged must run first so
 * the width and both color thresholds are known.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioAmplitudeMeter extends View
{
	private static final int MAX_AMPLITUDE = 32767;
	private int height;
	private Paint paint;
	private float scaledWidth;
	private float threshold1;
	private float threshold2;
	private int width;

	public AudioAmplitudeMeter(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		paint = new Paint();
		paint.setColor(0xff00ff00);
		paint.setStrokeWidth(1.0F);
	}

	public void onDraw(Canvas canvas)
	{
		paint.setColor(0xff00ff00);

		if(scaledWidth < threshold1)
			canvas.drawRect(0.0F, 0.0F, scaledWidth, height, paint);
		else
		{
			canvas.drawRect(0.0F, 0.0F, threshold1, height, paint);
			paint.setColor(0xffffff00);

			if(scaledWidth < threshold2)
				canvas.drawRect(threshold1, 0.0F, scaledWidth, height, paint);
			else
			{
				canvas.drawRect(threshold1, 0.0F, threshold2, height, paint);
				paint.setColor(0xffff0000);
				canvas.drawRect(threshold2, 0.0F, scaledWidth, height, paint);
			}
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		width = w;
		height = h;
		threshold1 = w * 0.5F;
		threshold2 = w * 0.8F;
	}

	public void setAmplitude(int amplitude)
	{
		invalidate();
		// Maps 0..32767 onto 0..width, e.g. width 200 and amplitude 29490 give about 180 px, drawn
		// green 0–100, yellow 100–160 and red 160–180; values above 32767 are capped at the width.
		scaledWidth = (amplitude / 32767F) * width;

		if(scaledWidth > width)
			scaledWidth = width;
	}
}
