/*
 * Shows transfer forms in a list view, each row with name, status label, last-submitted time,
 * draft marker and a coloured sync bar, and supports text search through Filterable. updateList
 * stores the full list in transfers and also shows it as filteredTransfers; getCount, getItem and
 * getView read only filteredTransfers. TransferFilter matches the query against the same name,
 * status and date text the rows display, and publishResults swaps in the matches or restores the
 * full list. Row colours are read from resources once at construction.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.att.workforcemanager.sec.R

class CustomTransferListAdapter(val context: Context) : BaseAdapter(), Filterable {
	/**
	 * What the rows currently show: either the same list as transfers or the result of the last
	 * filter.
	 */
	private var filteredTransfers: List<TransferForm>? = null
	private val transferFilter: TransferFilter
	private var dateTimeFormat = CustomDateTimeFormatter.fullDateShortTimeFormatter
	/**
	 * Full list from the last updateList call; every filter pass starts from it, so a new query
	 * does not narrow an earlier result.
	 */
	private var transfers: List<TransferForm>? = null
	private val textColorDark = context.resources.getColor(R.color.black_100)
	private val textColorLight = context.resources.getColor(R.color.black_50)
	private val syncStatusColorGreen = context.resources.getColor(R.color.transfers_list_row_sync_status_green)
	private val syncStatusColorRed = context.resources.getColor(R.color.transfers_list_row_sync_status_red)
	private val syncStatusColorBlue = context.resources.getColor(R.color.transfers_list_row_sync_status_blue)
	private val syncStatusColorTransparent = context.resources.getColor(R.color.transparent)

	init {
		transferFilter = TransferFilter()
	}

	override fun getCount(): Int {
		return filteredTransfers?.size ?: 0
	}

	override fun getItem(position: Int): Any? {
		// A missing list or an out-of-range position gives null instead of throwing; getView then
		// leaves the row as it was.
		return if (filteredTransfers != null && position >= 0 && position < filteredTransfers!!.size) filteredTransfers!![position] else null
	}

	override fun getItemId(position: Int): Long {
		// Cast to non-null, so this needs a position that getItem can resolve; the id is the
		// form's formHeaderId.
		val transferForm = getItem(position) as TransferForm

		return transferForm.formHeaderId
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val view: View
		val viewHolder: ViewHolder

		if (null == convertView) {
			viewHolder = ViewHolder()
			view = LayoutInflater.from(context).inflate(R.layout.list_row_transfer, parent, false)
			viewHolder.syncStatusColor = view.findViewById<View>(R.id.transferListRowSyncStatusColor) as View
			viewHolder.formName = view.findViewById<View>(R.id.transferListRowFormName) as TextView
			viewHolder.transferStatus = view.findViewById<View>(R.id.transferListRowTransferStatus) as TextView
			viewHolder.transferSubmitted = view.findViewById<View>(R.id.transferListRowTransferSubmitted) as TextView
			viewHolder.transferDraftSaved = view.findViewById<View>(R.id.transferListRowDraftSaved) as TextView
			view.tag = viewHolder
		} else {
			viewHolder = convertView.tag as ViewHolder
			view = convertView
		}

		val transferForm = getItem(position) as TransferForm?

		if (transferForm != null) {
			viewHolder.formName?.text = transferForm.name
			viewHolder.transferStatus?.text = transferForm.getTransferStatusLabel(context)
			viewHolder.transferSubmitted?.text = dateTimeFormat.print(transferForm.lastSubmitted)
			viewHolder.transferDraftSaved?.visibility = if (transferForm.draftSaved) View.VISIBLE else View.GONE

			// && binds tighter than ||, so red means Removed, or declined and New. Otherwise New
			// is green, then draft is blue, else transparent. For example, New with declined false
			// and draftSaved true is green, because New is tested first.
			if (transferForm.syncStatus == SyncStatusType.Removed || transferForm.declined && transferForm.syncStatus == SyncStatusType.New) {
				viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorRed)
				// Every branch sets all three text colours because a recycled row still carries
				// the colours of its previous form.
				viewHolder.formName?.setTextColor(textColorDark)
				viewHolder.transferStatus?.setTextColor(textColorDark)
				viewHolder.transferSubmitted?.setTextColor(textColorDark)
			} else if (transferForm.syncStatus == SyncStatusType.New) {
				viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorGreen)
				viewHolder.formName?.setTextColor(textColorDark)
				viewHolder.transferStatus?.setTextColor(textColorDark)
				viewHolder.transferSubmitted?.setTextColor(textColorDark)
			} else if (transferForm.draftSaved) {
				viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorBlue)
				viewHolder.formName?.setTextColor(textColorLight)
				viewHolder.transferStatus?.setTextColor(textColorLight)
				viewHolder.transferSubmitted?.setTextColor(textColorLight)
			} else {
				viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorTransparent)
				viewHolder.formName?.setTextColor(textColorLight)
				viewHolder.transferStatus?.setTextColor(textColorLight)
				viewHolder.transferSubmitted?.setTextColor(textColorLight)
			}
		}

		return view
	}

	override fun getFilter(): Filter {
		return transferFilter
	}

	/**
	 * Replacing the list also drops any filtered result, so all given transfers show until the
	 * next filter pass.
	 */
	fun updateList(transfers: List<TransferForm>?) {
		this.transfers = transfers
		filteredTransfers = transfers
		notifyDataSetChanged()
	}

	/**
	 * Fields are filled once at inflation and reused on every later bind of the same row.
	 */
	private class ViewHolder {
		internal var formName: TextView? = null
		internal var syncStatusColor: View? = null
		internal var transferDraftSaved: TextView? = null
		internal var transferStatus: TextView? = null
		internal var transferSubmitted: TextView? = null
	}

	/**
	 * An inner class, so it reads the adapter's transfers, context and dateTimeFormat directly.
	 */
	private inner class TransferFilter : Filter() {

		/**
		 * Android's Filter runs this on a worker thread and publishResults on the UI thread, so
		 * this method only builds a result and leaves the adapter's lists alone.
		 */
		override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
			val result = Filter.FilterResults()

			val filter = constraint.toString()
			// An empty query leaves values null, which publishResults treats as show everything.
			if (filter.isNotEmpty()) {
				val filteredList = transfers?.filter {

					// The fields are joined without separators, so a query can span two of them:
					// name "Pump" followed by a label starting "Sent" matches "psen".
					val formString = it.name + it.getTransferStatusLabel(context) + dateTimeFormat.print(it.lastSubmitted)

					// The match ignores case.
					formString.contains(filter, true)
				}

				// If no list was ever given, values stay null and the full (null) list is
				// restored.
				filteredList?.let {
					result.values = it
					result.count = it.size
				}
			}

			return result
		}

		override fun publishResults(constraint: CharSequence, results: FilterResults) {
			if (results.values != null) {
				filteredTransfers = results.values as List<TransferForm>?
			} else {
				// Reached for an empty query or a missing full list.
				filteredTransfers = transfers
			}
			notifyDataSetChanged()
		}
	}
}
