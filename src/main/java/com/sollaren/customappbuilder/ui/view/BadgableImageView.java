/*
 * Image view that can paint a badge holding short text, such as a count, in its top-right corner
 * inside the padding. Badge colors come from styled attributes or setters, and each setter stores
 * its value and invalidates so onDraw repaints with it. onDraw sizes the badge from the canvas
 * height, draws an outline shape, then a filled shape inset by the outline width, then the text.
 * One-character text gets a circle and longer text a rounded rectangle.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import ui.StyleableIds;

import com.sollaren.customappbuilder.utilities.Utilities;

public class BadgableImageView extends ImageView
{
	private final int BADGE_TEXT_PADDING = 6;
	private final float BADGE_SIZE_SCALE = 0.2F;
	private final int BADGE_OUTLINE_WIDTH = 1;
	private final int BADGE_COLOR_DEFAULT = Color.parseColor("#3290CD");
	private final int BADGE_OUTLINE_COLOR_DEFAULT = Color.WHITE;
	private final int BADGE_TEXT_COLOR_DEFAULT = Color.WHITE;

	private int badgeColor = BADGE_COLOR_DEFAULT;
	private int badgeOutlineColor = BADGE_OUTLINE_COLOR_DEFAULT;
	private String badgeText;
	private int badgeTextColor = BADGE_TEXT_COLOR_DEFAULT;
	private Paint paint;

	public BadgableImageView(Context context)
	{
		super(context);
		init(context);
	}

	public BadgableImageView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		init(context);
	}

	public BadgableImageView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// Only this constructor reads styled attributes; indices 0, 1 and 2 hold the badge,
		// outline and text colors, and a missing attribute keeps its default.
		TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableIds.attrIdsW, 0, 0);

		try
		{
			badgeColor = a.getColor(0, BADGE_COLOR_DEFAULT);
			badgeOutlineColor = a.getColor(1, BADGE_OUTLINE_COLOR_DEFAULT);
			badgeTextColor = a.getColor(2, BADGE_TEXT_COLOR_DEFAULT);
		}

		finally
		{
			// Recycled in finally so the TypedArray is released even if reading a color throws.
			a.recycle();
		}

		init(context);
	}

	private void init(Context context)
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "Roboto-Light"));
	}

	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Null or empty text draws no badge at all.
		if(!TextUtils.isEmpty(badgeText))
		{
			int padding = Utilities.convertDpToPixels(BADGE_TEXT_PADDING, getContext());
			int borderWidth = Utilities.convertDpToPixels(BADGE_OUTLINE_WIDTH, getContext());
			int viewWidth = canvas.getWidth();
			int viewHeight = canvas.getHeight();
			// Text height is 20 percent of the canvas height, e.g. 100 px gives 20 px text, and
			// the badge grows from that by the dp padding on every side.
			int calculatedTextSize = (int)(viewHeight * BADGE_SIZE_SCALE);
			paint.setTextSize(calculatedTextSize);
			float textWidth = paint.measureText(badgeText);
			Rect textBounds = new Rect();
			paint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
			int textHeight = textBounds.height();
			float badgeWidth = textWidth + (padding * 2);
			int badgeHeight = textHeight + (padding * 2);

			float textX;
			float textY;

			if(badgeText.length() == 1)
			{
				// The circle must enclose the padded text both ways, so its radius is half the
				// larger side.
				float radius = Math.max(badgeHeight, badgeWidth) / 2;
				float centerX = (viewWidth - getPaddingRight()) - radius;
				float centerY = getPaddingTop() + radius;
				textX = centerX - (textWidth / 2);
				textY = (centerY + (textHeight / 2));
				paint.setColor(badgeOutlineColor);
				canvas.drawCircle(centerX, centerY, radius, paint);
				paint.setColor(badgeColor);
				canvas.drawCircle(centerX, centerY, radius - borderWidth, paint);
			}
			else
			{
				// Half the height gives fully rounded ends; the int division drops a half pixel
				// for odd heights.
				float radius = badgeHeight / 2;
				float left = (viewWidth - getPaddingRight()) - badgeWidth;
				float right = (viewWidth - getPaddingRight());
				float top = getPaddingTop();
				float bottom = getPaddingTop() + badgeHeight;
				textX = left + padding;
				textY = bottom - padding;

				paint.setColor(badgeOutlineColor);
				canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);
				paint.setColor(badgeColor);
				canvas.drawRoundRect(new RectF(left + borderWidth, top + borderWidth,
				        right - borderWidth, bottom - borderWidth), radius, radius, paint);
			}

			paint.setColor(badgeTextColor);
			canvas.drawText(badgeText, textX, textY, paint);
		}
	}

	public void setBadgeColor(int color)
	{
		badgeColor = color;

		// Force a redraw
		invalidate();
	}

	public void setBadgeCount(int count, int overflow)
	{
		// Zero clears the badge, counts up to overflow show as they are, and larger ones show
		// overflow plus "+", e.g. count 120 with overflow 99 shows 99+.
		setBadgeText(count == 0 ? null : (count <= overflow ? String.valueOf(count)
		        : String.valueOf(overflow) + "+"));
	}

	public void setBadgeOutlineColor(int color)
	{
		badgeOutlineColor = color;

		// Force a redraw
		invalidate();
	}

	public void setBadgeText(String text)
	{
		badgeText = text;

		// Force a redraw
		invalidate();
	}

	public void setBadgeTextColor(int color)
	{
		badgeTextColor = color;

		// Force a redraw
		invalidate();
	}
}
