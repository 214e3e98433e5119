/*
 * Shows a list of timekeeping statuses and passes the one the user taps to the caller's callback.
 * updateTimekeepingStatuses replaces the whole list and redraws every row. Each row holder stores
 * its bound status as the view tag, and its click handler reads the status back from that tag.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.models.TimekeepingStatus
import com.att.workforcemanager.sec.R

class CrewTimekeepingStatusChooserAdapter(private val statusCallback: (timekeepingStatus: TimekeepingStatus) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter owns this list and fills it only through updateTimekeepingStatuses, which copies
     * the given elements into it.
     */
    private val timekeepingStatuses = mutableListOf<TimekeepingStatus>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns this holder type, so every bound row takes this
        // branch.
        if (holder is TimekeepingStatusViewHolder) {
            holder.bind(timekeepingStatuses[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_row_crew_timekeeping_status_chooser, parent, false)
        return TimekeepingStatusViewHolder(view)
    }

    /**
     * Clearing before adding makes the call a full replacement rather than an append;
     * notifyDataSetChanged then rebinds all rows, because no per-item change is computed.
     */
    fun updateTimekeepingStatuses(timekeepingStatuses: List<TimekeepingStatus>) {
        this.timekeepingStatuses.clear()
        this.timekeepingStatuses.addAll(timekeepingStatuses)
        notifyDataSetChanged()
    }

    override fun getItemCount() = timekeepingStatuses.size

    inner class TimekeepingStatusViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val statusName = view.findViewById<TextView>(R.id.list_row_crew_timekeeping_status_chooser_status_name)

        /**
         * The listener is set once, when the holder is created; which status it reports depends on
         * the tag set in bind.
         */
        init {
            view.setOnClickListener(this)
        }

        fun bind(timekeepingStatus: TimekeepingStatus) {
            statusName.text = timekeepingStatus.name
            // The tag must be refreshed on every bind, or a recycled row would report the status
            // it showed before.
            view.setTag(timekeepingStatus)
        }

        /**
         * The listener is only registered on this.view, so the parameter is the same row view
         * whose tag bind set.
         */
        override fun onClick(view: View) {
            statusCallback(this.view.tag as TimekeepingStatus)
        }
    }
}
