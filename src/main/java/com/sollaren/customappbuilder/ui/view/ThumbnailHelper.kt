/*
 * Builds and maintains attachment thumbnails inside a caller's ViewGroup. addThumbnail appends a
 * white RelativeLayout that holds an ImageView at child 0, tagged with a BinaryTag, and a notes
 * TextView at child 1 below it. updateThumbnail and removeThumbnail find views by those child
 * positions and by the tag's imageIndex. removeThumbnail keeps each remaining tag's imageIndex
 * equal to its container's position, and showImage records in the tag whether a bitmap was found.
 */
package com.sollaren.customappbuilder.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.FieldControlType
import com.sollaren.customappbuilder.models.FormFieldBinaryData
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

object ThumbnailHelper {
    /**
     * Loads the field's thumbnail bitmap and appends a new cell to imageContainer. The cast of
     * ffd.value throws ClassCastException unless the field holds FormFieldBinaryData.
     */
    fun addThumbnail(
            fieldControlType: FieldControlType,
            ffd: FormFieldData,
            readOnly: Boolean,
            deleteOnly: Boolean,
            onThumbnailClickListener: View.OnClickListener,
            imageContainer: ViewGroup,
            formHeaderId: String,
            context: Context,
            binaryModuleType: IDataAccess.BinaryModuleType) {
        val ffbd = ffd.value as FormFieldBinaryData
        val bmp = Utilities.getImageBitmap(Utilities.getThumbnailPath(context, formHeaderId, ffbd.id, false, true), true)
        val tag = BinaryTag()
        tag.fieldIndex = ffd.fieldIndex
        tag.pageIndex = ffd.pageIndex
        // The child count before the add is the index the appended container will take; with two
        // thumbnails already shown, the new one gets index 2.
        tag.imageIndex = imageContainer.childCount
        tag.formHeaderId = formHeaderId
        tag.ffbd = ffbd
        tag.isReadOnly = readOnly
        tag.isDeleteOnly = deleteOnly
        // Only Camera fields are marked as pictures.
        tag.isPicture = fieldControlType == FieldControlType.Camera
        tag.binaryModuleType = binaryModuleType
        val pixMargin = Utilities.convertDpToPixels(8f, context)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(pixMargin, pixMargin, pixMargin, pixMargin)
        val container = RelativeLayout(context)
        container.setPadding(pixMargin, pixMargin, pixMargin, 0)
        container.layoutParams = layoutParams
        container.setBackgroundColor(Color.WHITE)
        val imageView = ImageView(context)
        // The RelativeLayout rules below point at this id, so it must be set before they are
        // added.
        imageView.id = Utilities.generateViewId()
        imageView.tag = tag
        imageView.setOnClickListener(onThumbnailClickListener)
        showImage(imageView, bmp, tag)
        container.addView(imageView)
        val relativeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The notes go below the image, and their left and right edges align to the image's, so
        // the text is no wider than the image.
        relativeLayoutParams.addRule(RelativeLayout.BELOW, imageView.id)
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.id)
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.id)
        val textView = TextView(context)
        textView.text = tag.ffbd.notes
        textView.layoutParams = relativeLayoutParams
        textView.setTextColor(context.resources.getColor(R.color.black_80))
        textView.setMaxLines(2)
        textView.setEllipsize(TextUtils.TruncateAt.END)
        container.addView(textView)
        imageContainer.addView(container)
    }

    /**
     * Removes the view and the attachment at the same index, so attachments must line up
     * one-to-one with the container's children. With a null container the renumbering loop runs
     * zero times.
     */
    fun removeThumbnail(binaryTag: BinaryTag, attachments: ArrayList<FormFieldData>?, imageContainer: ViewGroup?) {
        imageContainer?.removeViewAt(binaryTag.imageIndex)
        attachments?.removeAt(binaryTag.imageIndex)

        // We need to recompute
        // the image indexes after the deletion.
        val childCount = imageContainer?.childCount ?: 0
        // Renumbers every tag to its new position; for example, after index 1 of three is removed,
        // the former index 2 becomes 1.
        for (i in 0 until childCount) {
            val container = imageContainer!!.getChildAt(i) as ViewGroup
            val image = container.getChildAt(0) as ImageView
            val innerTag = image.tag as BinaryTag
            innerTag.imageIndex = i
            image.tag = innerTag
        }
    }

    /**
     * For a removal, delegates to removeThumbnail. Otherwise it reloads the bitmap and notes into
     * the existing cell at imageIndex, which needs a non-null container, because the !! throws
     * NullPointerException otherwise.
     */
    fun updateThumbnail(binaryTag: BinaryTag, removed: Boolean, attachments: ArrayList<FormFieldData>?, imageContainer: ViewGroup?, formHeaderId: String, context: Context) {
        if (removed) {
            removeThumbnail(binaryTag, attachments, imageContainer)
        } else {
            val bmp = Utilities.getImageBitmap(Utilities.getThumbnailPath(context, formHeaderId, binaryTag.ffbd.id, false, true), true)
            val container = imageContainer!!.getChildAt(binaryTag.imageIndex) as RelativeLayout
            val imageView = container.getChildAt(0) as ImageView
            val textView = container.getChildAt(1) as TextView
            textView.text = binaryTag.ffbd.notes
            showImage(imageView, bmp, binaryTag)
        }
    }

    /**
     * With no bitmap, sets isNotFound and shows a placeholder image. A later call with a bitmap
     * clears the flag.
     */
    private fun showImage(imageView: ImageView, bmp: Bitmap?, tag: BinaryTag) {
        if (bmp != null) {
            imageView.setImageBitmap(bmp)
            tag.isNotFound = false
        } else {
            tag.isNotFound = true
            imageView.setImageResource(R.drawable.ic_missing_image_blue_50w)
        }
    }
}
