package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.models.FormFieldBinaryData
import com.sollaren.customappbuilder.models.FormFieldData
import com.att.workforcemanager.sec.R

/**
 * Rows of the attachments screen: file name and size of each attachment. Tapping a row hands
 * its FormFieldData (value: FormFieldBinaryData) to onAttachmentSelected.
 */
class AttachmentsListAdapter(
    private val context: Context,
    private val attachments: List<FormFieldData>,
    private val onAttachmentSelected: (FormFieldData) -> Unit
) : RecyclerView.Adapter<AttachmentsListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fileName: TextView = view.findViewById(R.id.attachmentRowFileName)
        val fileSize: TextView = view.findViewById(R.id.attachmentRowFileSize)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_row_attachment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attachment = attachments[position]
        val binaryData = attachment.value as? FormFieldBinaryData

        holder.fileName.text = binaryData?.fileName ?: ""
        // A size of 0 means the size is not known, so none is shown.
        if (binaryData != null && binaryData.size > 0) {
            holder.fileSize.text = Formatter.formatShortFileSize(context, binaryData.size.toLong())
            holder.fileSize.visibility = View.VISIBLE
        } else {
            holder.fileSize.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onAttachmentSelected(attachment) }
    }

    override fun getItemCount(): Int = attachments.size
}
