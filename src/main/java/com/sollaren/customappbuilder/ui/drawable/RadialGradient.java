package com.sollaren.customappbuilder.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Background drawable: a radial gradient from centerColor in the middle of its bounds to
 * edgeColor at the given radius (px) and beyond.
 */
public class RadialGradient extends Drawable {

    private final int centerColor;
    private final int edgeColor;
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    public RadialGradient(int centerColor, int edgeColor, float radius) {
        this.centerColor = centerColor;
        this.edgeColor = edgeColor;
        this.radius = radius;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        paint.setShader(new android.graphics.RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(),
                radius, centerColor, edgeColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
