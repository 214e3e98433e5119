/*
 * Provides a searchable pick list over key/value pairs: it shows the values, filters them by a
 * case-insensitive substring match, and hands the tapped entry's key and value to a ClickListener.
 * Entries flow from the constructor map into originalArrayData. The Filter builds a matching
 * subset, which Android computes off the main thread, and publishResults then points arrayData at
 * that subset. When nothing matches, the list switches to an EMPTY state that shows one row built
 * from the supplied emptyView, whose text is set to a no-results string.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.att.workforcemanager.sec.R
import java.util.Locale

class CustomDropDownSearchAdapter(private val context: Context, mapData: LinkedHashMap<String, String>, private val listener: ClickListener, private val emptyView: TextView) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    companion object {
        private const val VIEW_TYPE_EMPTY = 100
        private const val VIEW_TYPE_DATA = 101
    }

    enum class ListState {
        EMPTY, NORMAL
    }

    private val originalArrayData = mutableListOf<Map.Entry<String, String>>()
    /**
     * This starts as the same list object as originalArrayData, so the addAll in init fills both.
     * After filtering it refers to either a filtered copy or the original list again.
     */
    private var arrayData: MutableList<Map.Entry<String, String>> = originalArrayData
    private var listState = ListState.NORMAL
    private val customFilter = CustomFilter()

    init {
        // The LinkedHashMap keeps its insertion order, so rows appear in the same order as the
        // map's entries.
        arrayData.addAll(mapData.entries)
        emptyView.text = context.getString(R.string.list_no_results_found)
    }

    /**
     * In the EMPTY state the only position is 0, and it maps to the empty type, so
     * onCreateViewHolder returns the emptyView holder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listState == ListState.EMPTY) VIEW_TYPE_EMPTY else VIEW_TYPE_DATA
    }

    /**
     * EMPTY yields exactly one row for the no-results view, whatever arrayData holds.
     */
    override fun getItemCount(): Int {
        return when (listState) {
            ListState.EMPTY -> 1
            else -> arrayData.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The emptyView instance passed in is used directly as the holder's item view; it is not
        // inflated.
        if (viewType == VIEW_TYPE_EMPTY) {
            return SimpleViewHolder(emptyView)
        }

        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_row_drop_down_search, parent, false) as TextView
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.item.text = arrayData[position].value
        }
    }

    fun setListState(listState: ListState) {
        this.listState = listState
        notifyDataSetChanged()
    }

    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    inner class ItemHolder(val item: TextView) : RecyclerView.ViewHolder(item), View.OnClickListener {
        init {
            item.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition indexes the current, possibly filtered, arrayData, so the reported
            // key belongs to the row that is visible.
            val entry = arrayData[adapterPosition]
            listener.onClick(entry.key, entry.value)
        }
    }

    override fun getFilter(): Filter {
        return customFilter
    }

    private inner class CustomFilter : Filter() {

        /**
         * Lets the Filter display an entry through its value string.
         */
        override fun convertResultToString(resultValue: Any): CharSequence {
            return (resultValue as Map.Entry<*, *>).value as CharSequence
        }

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            // An empty query returns the original list object itself, so publishResults restores
            // the full, unfiltered list.
            if (TextUtils.isEmpty(constraint)) {
                results.values = originalArrayData
                results.count = originalArrayData.size
            } else {
                val filteredList = mutableListOf<Map.Entry<String, String>>()
                for (data in originalArrayData) {
                    // Both sides are upper-cased with the default locale. For example, the value
                    // "Main Street" becomes "MAIN STREET" and the query "st" becomes "ST", so the
                    // entry matches.
                    if (data.value.uppercase(Locale.getDefault()).contains(constraint.toString().uppercase(Locale.getDefault()))) {
                        filteredList.add(data)
                    }
                }
                results.values = filteredList
                results.count = filteredList.size
            }
            return results
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // The cast holds because performFiltering only stores mutable lists of entries in
            // values.
            arrayData = filterResults.values as MutableList<Map.Entry<String, String>>
            // Zero matches switch the list to EMPTY so the no-results row appears instead of a
            // blank list; any match returns it to NORMAL.
            if (arrayData.size == 0) {
                setListState(ListState.EMPTY)
            } else {
                setListState(ListState.NORMAL)
            }
            notifyDataSetChanged()
        }
    }

    interface ClickListener {
        fun onClick(key: String, value: String)
    }
}
