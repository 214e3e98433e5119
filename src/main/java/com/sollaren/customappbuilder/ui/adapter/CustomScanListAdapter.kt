/*
 * Turns a nullable list of form field entries into list-view rows, each showing a scanned value
 * and, when editing is allowed, a delete icon. getView inflates a row only when no recycled view
 * is given, and keeps its two child views in a ViewHolder stored on the view's tag. A click on the
 * icon passes the entry stored on the icon's tag to Listener.onScanDeleted. Callers change the
 * list they passed in and then call updateList to redraw.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.sollaren.customappbuilder.models.FieldControlType
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormFieldScanData
import com.sollaren.customappbuilder.models.NfcScan
import com.att.workforcemanager.sec.R

/**
 * The list is kept by reference; readOnly and controlType are fixed at construction and decide
 * whether rows can be deleted and which value type each entry holds.
 */
class CustomScanListAdapter(private val context: Context, private val scanFieldDataList: List<FormFieldData>?, private val listener: Listener, private val readOnly: Boolean, private val controlType: FieldControlType) : BaseAdapter() {

	/**
	 * One listener serves every row and reads the entry from the clicked icon's tag, so getView
	 * must set that tag before a click can arrive.
	 */
	private val onTrashCanClickListener = View.OnClickListener { view -> listener.onScanDeleted(view.tag as FormFieldData) }

	override fun getCount(): Int {
		// A null list shows as an empty list.
		return scanFieldDataList?.size ?: 0
	}

	override fun getItem(position: Int): Any? {
		return scanFieldDataList?.get(position)
	}

	override fun getItemId(position: Int): Long {
		// Rows have no stable ids.
		return -1
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

		val view: View
		val viewHolder : ViewHolder

		if (null == convertView) {
			view = LayoutInflater.from(context).inflate(R.layout.list_row_scan, parent, false)
			val scanValue = view.findViewById<View>(R.id.listRowScanValue) as TextView
			val trashCanIcon = view.findViewById<View>(R.id.listRowScanTrashIcon) as ImageView
			viewHolder = ViewHolder(scanValue, trashCanIcon)
			// Deletion is offered only when editable and not NFC; this setup does not depend on
			// position, so it is done once at inflation and recycled rows keep it.
			if (!readOnly && controlType != FieldControlType.NFC) {
				trashCanIcon.setOnClickListener(onTrashCanClickListener)
			} else {
				trashCanIcon.visibility = View.GONE
			}
			view.tag = viewHolder
		} else {
			viewHolder = convertView.tag as ViewHolder
			view = convertView
		}

		// The cast of value depends on controlType: Scan expects FormFieldScanData and NFC expects
		// NfcScan; for any other type no text is set.
		val item = getItem(position) as FormFieldData?
		item?.let {
			if (controlType == FieldControlType.Scan) {
				viewHolder.scanValue.text = (it.value as FormFieldScanData).scanValue
				// The tag is set on every bind so that a recycled icon reports the entry it now
				// shows, not the one it showed before.
				viewHolder.trashCanIcon.tag = it
			} else if (controlType == FieldControlType.NFC) {
				viewHolder.scanValue.text = (it.value as NfcScan).payload
			}
		}

		return view
	}

	fun updateList() {
		notifyDataSetChanged()
	}

	interface Listener {
		fun onScanDeleted(formFieldScanData: FormFieldData)
	}

	private data class ViewHolder(val scanValue: TextView, val trashCanIcon: ImageView)
}
