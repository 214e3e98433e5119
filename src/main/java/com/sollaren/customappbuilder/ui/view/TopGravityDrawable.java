package com.sollaren.customappbuilder.ui.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * A compound drawable for a TextView that sits near the top of the view instead of being
 * centred vertically, so on a multi-line text it stays beside the first line. topOffset is the
 * distance in px from the view's top edge to the drawable's top; it never moves the drawable
 * lower than the centred position.
 */
public class TopGravityDrawable extends BitmapDrawable {

    private final int topOffset;

    public TopGravityDrawable(Resources resources, Bitmap bitmap, int topOffset) {
        super(resources, bitmap);
        this.topOffset = topOffset;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Drawable.Callback callback = getCallback();
        int dy = 0;
        if (callback instanceof TextView) {
            // TextView draws a side drawable centred in the space between its compound paddings.
            TextView textView = (TextView) callback;
            int verticalSpace = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
            int centredTop = textView.getCompoundPaddingTop() + (verticalSpace - getBounds().height()) / 2;
            dy = Math.min(0, topOffset - centredTop);
        }
        canvas.save();
        canvas.translate(0, dy);
        super.draw(canvas);
        canvas.restore();
    }
}
