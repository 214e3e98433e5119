package com.sollaren.customappbuilder.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.ui.viewmodel.CardReaderLocation
import com.att.workforcemanager.sec.R

/**
 * Rows of the card-reader location list: name and address of each location. Tapping a row hands
 * its location to onLocationSelected. An empty list shows emptyListView as its only row.
 */
class CardReaderLocationAdapter(
    private val onLocationSelected: (CardReaderLocation) -> Unit,
    private val emptyListView: View
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_LOCATION = 0
        private const val VIEW_TYPE_EMPTY = 1
    }

    private var locations: List<CardReaderLocation> = emptyList()

    class LocationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.card_reader_location_name)
        val address: TextView = view.findViewById(R.id.card_reader_location_address)
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun updateLocations(locations: List<CardReaderLocation>) {
        this.locations = locations
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int =
        if (locations.isEmpty()) VIEW_TYPE_EMPTY else VIEW_TYPE_LOCATION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_EMPTY) {
            return EmptyViewHolder(emptyListView)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_row_card_reader_location, parent, false)
        return LocationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LocationViewHolder) {
            val location = locations[position]
            holder.name.text = location.name
            holder.address.text = location.address ?: ""
            holder.address.visibility = if (location.address.isNullOrEmpty()) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener { onLocationSelected(location) }
        }
    }

    override fun getItemCount(): Int = if (locations.isEmpty()) 1 else locations.size
}
