/*
 * Lists transfer users by name, highlights one selected row and filters by name. updateList sets
 * both the full list and the shown list; TransferFilter does a case-insensitive substring match
 * over the full list; setSelectedIndex stores a position and redraws. The selection is a position
 * in the shown list, not a user, so it stays at the same position when a filter changes which
 * users are shown.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.sollaren.customappbuilder.models.TransferUser
import com.att.workforcemanager.sec.R

class CustomTransferUserAdapter(val context: Context) : BaseAdapter(), Filterable {
	private var filteredTransferUsers: List<TransferUser>? = null
	private val transferFilter: TransferFilter
	private var transferUsers: List<TransferUser>? = null

	/**
	 * -1 means nothing is selected; otherwise a position in the currently shown list.
	 */
	private var selectedIndex: Int = -1
	private val selectedColor = context.resources.getColor(R.color.list_row_selected_color)

	init {
		transferFilter = TransferFilter()
	}

	/**
	 * Redraws every row so the old highlighted row loses its colour.
	 */
	fun setSelectedIndex(selectedIndex: Int) {
		this.selectedIndex = selectedIndex
		notifyDataSetChanged()
	}

	override fun getCount(): Int {
		return filteredTransferUsers?.size ?: 0
	}

	override fun getItem(position: Int): Any? {
		// A missing list or an out-of-range position gives null rather than throwing.
		return if (filteredTransferUsers != null && position >= 0 && position < filteredTransferUsers!!.size) filteredTransferUsers!![position] else null
	}

	override fun getItemId(position: Int): Long {
		// Rows have no stable ids.
		return -1
	}

	override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
		val view: View
		val viewHolder: ViewHolder

		if (null == convertView) {
			viewHolder = ViewHolder()
			view = LayoutInflater.from(context).inflate(R.layout.list_row_transfer_user, viewGroup, false)
			viewHolder.transferUserName = view.findViewById<View>(R.id.transferUserName) as TextView
			view.tag = viewHolder
		} else {
			viewHolder = convertView.tag as ViewHolder
			view = convertView
		}

		val transferUser = getItem(position) as TransferUser?
		if (transferUser != null) {
			viewHolder.transferUserName?.text = transferUser.name

			// Both branches set a background because a recycled row keeps the colour of the
			// position it last showed.
			if (selectedIndex != -1 && position == selectedIndex) {
				viewHolder.transferUserName?.setBackgroundColor(selectedColor)
			} else {
				viewHolder.transferUserName?.setBackgroundColor(Color.TRANSPARENT)
			}
		}
		return view
	}

	override fun getFilter(): Filter {
		return transferFilter
	}

	/**
	 * Resets the shown list to the full list, dropping any filter result.
	 */
	fun updateList(transferUsers: List<TransferUser>) {
		this.transferUsers = transferUsers
		filteredTransferUsers = transferUsers
		notifyDataSetChanged()
	}

	private class ViewHolder {
		internal var transferUserName: TextView? = null
	}

	private inner class TransferFilter : Filter() {

		override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
			val result = Filter.FilterResults()

			// Unlike the transfer list filter, an empty query matches every name, since any string
			// contains the empty string; "an" matches both "Dana" and "ANNE".
			val filteredList = transferUsers?.filter { it.name.contains(constraint.toString(), true) }

			// The list is null only if updateList was never called.
			if (filteredList != null) {
				result.values = filteredList
				result.count = filteredList.size
			}

			return result
		}

		override fun publishResults(constraint: CharSequence, results: FilterResults) {
			// Results with null values are ignored, so the shown list stays as it was and nothing
			// is redrawn.
			if (results.values != null) {
				filteredTransferUsers = results.values as List<TransferUser>?
				notifyDataSetChanged()
			}
		}
	}
}
