package com.sollaren.customappbuilder.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over the form's page views, one pager position per page. The views are built
 * up front by the form; this adapter only attaches and detaches them. Hidden pages keep their
 * position. The list is copied, so a form rebuild that refills its own list never changes the
 * contents of an adapter the pager still holds.
 */
public class CustomFormPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views;

    public CustomFormPagerAdapter(ArrayList<View> views) {
        this.views = new ArrayList<>(views);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        if (view.getParent() != container) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
