/*
 * Lists module menu items in a RecyclerView and passes the tapped item to selectCallback; when
 * there are no items, a single row shows emptyView. updateModuleMenuItems replaces the items
 * wholesale. updateBadgeCount redraws one row, located through the item's own position field. On
 * tablets each row also shows the item's description.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.models.ModuleMenuItem
import app.ui.binding.ModuleMenuItemBinding
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CustomMenuListAdapter(private val tablet: Boolean, private val selectCallback: (moduleMenuItem: ModuleMenuItem) -> Unit, private val emptyView: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val Log: Logger = LoggerFactory.getLogger(CustomMenuListAdapter::class.java)
    }

    private val moduleMenuItems = mutableListOf<ModuleMenuItem>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ModuleMenuItemViewHolder) {
            holder.bind(moduleMenuItems[position])
        }
    }

    /**
     * An empty list still produces one row, which holds the empty view; for example, 3 items give
     * 3 rows.
     */
    override fun getItemCount() = if (moduleMenuItems.size == 0) 1 else moduleMenuItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The holder type is chosen from the current list size rather than from viewType. This
        // agrees with getItemViewType because both read the same size.
        if (moduleMenuItems.size == 0) {
            return SimpleViewHolder(emptyView)
        }

        val binding = ModuleMenuItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ModuleMenuItemViewHolder(binding)
    }

    /**
     * 0 marks the empty-view row and 1 marks a menu item row. The distinct types stop RecyclerView
     * from reusing the empty holder for an item once the list fills.
     */
    override fun getItemViewType(position: Int) = if (moduleMenuItems.size == 0) 0 else 1

    fun updateModuleMenuItems(moduleMenuItems: List<ModuleMenuItem>) {
        this.moduleMenuItems.clear()
        this.moduleMenuItems.addAll(moduleMenuItems)
        notifyDataSetChanged()
    }

    fun updateBadgeCount(moduleMenuItem: ModuleMenuItem) {
        // Assumes moduleMenuItem.position equals the item's index in moduleMenuItems. For example,
        // position 2 rebinds the third row, and bind then reads its current count.
        notifyItemChanged(moduleMenuItem.position)
    }

    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    inner class ModuleMenuItemViewHolder(private val binding: ModuleMenuItemBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Null until the first bind; the click listener ignores taps that arrive before then.
         */
        private var moduleMenuItem: ModuleMenuItem? = null

        init {
            // Set once per holder, but it reads whichever item is currently bound, so a recycled
            // row reports its new item.
            binding.container.setOnClickListener {
                moduleMenuItem?.let {
                    selectCallback(it)
                }
            }
        }

        fun bind(moduleMenuItem: ModuleMenuItem) {
            this.moduleMenuItem = moduleMenuItem
            binding.title.text = moduleMenuItem.title
            if (tablet) {
                // The description view is nullable in the binding, so a layout without it skips
                // the assignment; a null description is shown as empty text.
                binding.description?.text = moduleMenuItem.description ?: ""
            }
            binding.icon.setImageBitmap(moduleMenuItem.icon)
            binding.icon.setBadgeCount(moduleMenuItem.count, 99)
        }
    }
}
