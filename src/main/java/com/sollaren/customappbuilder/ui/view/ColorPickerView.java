/*
 * Color picker made of a fixed 140 dp wheel inside a frame, where the wheel's center disc shows
 * the color picked so far and getColor reads it back from the center paint. When a press starts
 * outside the center disc, each move sets the center color from the touch's angle around the
 * wheel. When it starts on the disc, a halo is drawn that is bright while the finger stays over
 * the disc and faded when it leaves, until release.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.Utilities;

public class ColorPickerView extends FrameLayout
{
	private ColorWheel colorWheel;

	public ColorPickerView(Context context, int currentBgColor)
	{
		super(context);
		colorWheel = new ColorWheel(context, currentBgColor);
		addView(colorWheel);
	}

    public int getColor()
    {
        return colorWheel.getColor();
    }

	public class ColorWheel extends View
	{
		private static final float PI = 3.1415926f;

		private final int CENTER_X = Utilities.convertDpToPixels(70, MainApp.getAppContext());
		private final int CENTER_Y = Utilities.convertDpToPixels(70, MainApp.getAppContext());
		private final int CENTER_RADIUS = Utilities.convertDpToPixels(20, MainApp.getAppContext());

		private boolean mHighlightCenter;
		private boolean mTrackingCenter;
		private RectF rectF;

		// Starting colors for color wheel in a clockwise direction.
		// Red, magenta, blue, black, grey, white, sky blue, green, yellow, and red.
		private int[] mColors = {0xffff0000, 0xffff00ff, 0xff0000ff, 0xff000000, 0xff444444,
			0xffffffff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000};

		private Paint mCenterPaint;
		private Paint mPaint;

		public ColorWheel(Context context, int currentBgColor)
		{
			super(context);

			// The gradient is centered at the origin, which onDraw moves to the wheel's center
			// with translate.
			Shader shader = new SweepGradient(0, 0, mColors, null);
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setShader(shader);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(42);

			mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Set to current background color.
            mCenterPaint.setColor(currentBgColor);
			mCenterPaint.setStrokeWidth(5);

			// The ring radius is pulled in by half the 42 px stroke so the stroke's outer edge
			// stays inside the measured area.
			float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
			rectF = new RectF(-r, -r, r, r);
		}

		private int interpColor(int colors[], float unit)
		{
			if(unit <= 0)
			{
				return colors[0];
			}

			if(unit >= 1)
			{
				return colors[colors.length - 1];
			}

			// Spreads unit across the gaps between the 10 colors, e.g. unit 0.25 gives p 2.25, so
			// i is 2 and the result lies a quarter of the way from blue to black, with blue
			// channel 255 + round(0.25 × −255) = 191.
			float p = unit * (colors.length - 1);
			int i = (int)p;
			p -= i;

			// Now p is just the fractional part [0...1) and i is the index.

			int c0 = colors[i];
			int c1 = colors[i + 1];
			int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
			int r = interpolate(Color.red(c0), Color.red(c1), p);
			int g = interpolate(Color.green(c0), Color.green(c1), p);
			int b = interpolate(Color.blue(c0), Color.blue(c1), p);
			return Color.argb(a, r, g, b);
		}

		protected void onDraw(Canvas canvas)
		{
			canvas.translate(CENTER_X, CENTER_X);
			canvas.drawOval(rectF, mPaint);
			canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

			if(mTrackingCenter)
			{
				// setAlpha changes the paint's color, so the color is saved here and restored
				// after the halo, leaving getColor unaffected.
				int c = mCenterPaint.getColor();
				mCenterPaint.setStyle(Paint.Style.STROKE);

				if(mHighlightCenter)
				{
					mCenterPaint.setAlpha(0xff);
				}
				else

				{
					mCenterPaint.setAlpha(0x80);
				}

				canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
						mCenterPaint);
				mCenterPaint.setStyle(Paint.Style.FILL);
				mCenterPaint.setColor(c);
			}
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Always a fixed square twice the center offset, whatever the parent's measure specs
			// allow.
			setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
		}

		private int interpolate(int a, int b, float p)
		{
			return a + Math.round(p * (b - a));
		}

		public int getColor()
		{
			return mCenterPaint.getColor();
		}

		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX() - CENTER_X;
			float y = event.getY() - CENTER_Y;
			boolean inCenter = (Math.sqrt(x * x + y * y) <= CENTER_RADIUS);

			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// The press decides once whether this gesture works the center disc or picks
					// colors; a press outside picks nothing until the first move.
					mTrackingCenter = inCenter;

					if(inCenter)
					{
						mHighlightCenter = true;
						invalidate();
					}

					break;

				case MotionEvent.ACTION_MOVE:
					if(mTrackingCenter)
					{
						if(mHighlightCenter != inCenter)
						{
							mHighlightCenter = inCenter;
							invalidate();
						}
					}
					else
					{
						// Screen y grows downward, so a touch straight below the center gives π/2
						// and unit 0.25, while negative angles above the center wrap into 0.5..1.
						float angle = (float)Math.atan2(y, x);

						// Need to turn angle [-PI ... PI] into unit [0....1]
						float unit = angle / (2 * PI);

						if(unit < 0)
						{
							unit += 1;
						}

						mCenterPaint.setColor(interpColor(mColors, unit));
						invalidate();
					}

					break;

				case MotionEvent.ACTION_UP:
					if(mTrackingCenter)
					{
						mTrackingCenter = false;
						invalidate();
					}

					break;

					default:
						break;
			}

			return true;
		}
	}
}
