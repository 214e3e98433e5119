/*
 * Callback for a selected map item, which receives the view and its string tag.
 */
package com.sollaren.customappbuilder.ui.view;

import android.view.View;

public interface MapItemSelectedListener {
    void onMapItemSelected(View view, String tag);
}
