package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the app's fonts from assets/font/&lt;name&gt;.ttf (name e.g. "Roboto-Light") once each and
 * hands out the same Typeface afterwards.
 */
public final class TypeFaceProvider {

    private static final Logger Log = LoggerFactory.getLogger(TypeFaceProvider.class);

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private TypeFaceProvider() {
    }

    /**
     * @return The font, or null (the default font) when the asset cannot be loaded.
     */
    public static synchronized Typeface getTypeFace(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "font/" + name + ".ttf");
                typefaces.put(name, typeface);
            } catch (RuntimeException e) {
                Log.error("getTypeFace(): Cannot load font {}", name, e);
            }
        }
        return typeface;
    }
}
