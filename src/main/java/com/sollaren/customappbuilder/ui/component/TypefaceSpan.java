package com.sollaren.customappbuilder.ui.component;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.sollaren.customappbuilder.ui.view.TypeFaceProvider;

/**
 * Draws the spanned text in one of the app's asset fonts, given by its file name in assets/font
 * (e.g. "Roboto-Light.ttf"); used for action bar titles.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceFileName) {
        String name = typefaceFileName.endsWith(".ttf")
                ? typefaceFileName.substring(0, typefaceFileName.length() - ".ttf".length())
                : typefaceFileName;
        typeface = TypeFaceProvider.getTypeFace(context.getApplicationContext(), name);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
            // Sub-pixel positioning keeps the spacing of a font that is not the system one even.
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
