/*
 * Pages through a list of GridView pages in a ViewPager and falls back to a single page showing
 * emptyView when there are none. updateGridViews replaces the pages. A badge update is offered to
 * each page in turn until one reports that it handled the item.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.sollaren.customappbuilder.models.ModuleMenuItem
import com.sollaren.customappbuilder.ui.view.GridView
import kotlin.math.max

class CustomMenuGridAdapter(private val emptyView: View) : PagerAdapter() {

    private val gridViews = mutableListOf<GridView>()

    override fun getCount(): Int {
        // Reports at least one page so the empty view can appear. For example, 0 grids gives 1
        // page and 3 grids gives 3 pages.
        return max(gridViews.size, 1)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view === obj
    }

    override fun destroyItem(viewGroup: ViewGroup, position: Int, obj: Any) {
        if (obj is View) {
            (viewGroup as ViewPager).removeView(obj)
        }
    }

    /**
     * position indexes gridViews directly; with no grids only position 0 exists, and emptyView is
     * added instead.
     */
    override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
        return if (gridViews.isNotEmpty()) {
            val gridView = gridViews[position]
            (viewGroup as ViewPager).addView(gridView, 0)
            gridView
        } else {
            (viewGroup as ViewPager).addView(emptyView, 0)
            emptyView
        }
    }

    fun updateBadgeCount(moduleMenuItem: ModuleMenuItem) {
        for (gridView in gridViews) {
            // Stops at the first grid whose updateBadgeCount returns true, so later grids are not
            // asked.
            if (gridView.updateBadgeCount(moduleMenuItem)) {
                break
            }
        }
    }

    fun updateGridViews(gridViews: List<GridView>) {
        this.gridViews.clear()
        this.gridViews.addAll(gridViews)
    }
}
