/*
 * Shows a dialog with a label built from an update time estimate and a progress bar that callers
 * move from outside. newInstance stores the estimate in the argument bundle, onCreateView inflates
 * the layout, and onViewCreated fills the label and keeps the progress bar reference.
 * updateProgressIndicator therefore only moves the bar once onViewCreated has run.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.att.workforcemanager.sec.R

import kotlin.math.roundToInt

class CardReaderUpdateDialogFragment : BaseDialogFragment() {

  companion object {
    // Do not modify
    private const val UPDATE_TIME_ESTIMATE = "update_time_estimate"
    const val TAG = "com.sollaren.customappbuilder.ui.fragment.CardReaderUpdateDialogFragment"

    @JvmStatic
    fun newInstance(updateTimeEstimate: String):CardReaderUpdateDialogFragment{
      val instance = CardReaderUpdateDialogFragment()
      val args = Bundle()
      args.putString(UPDATE_TIME_ESTIMATE, updateTimeEstimate)
      instance.arguments = args
      return instance
    }
  }

  private var progressIndicator: ProgressBar? = null

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val updateTimeEstimate = arguments?.getString(UPDATE_TIME_ESTIMATE)
    view.findViewById<TextView>(R.id.card_reader_update_label).text = getString(
      R.string.card_reader_update_progress, updateTimeEstimate
    )

    progressIndicator = view.findViewById(R.id.card_reader_update_progress)
  }
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.dialog_fragment_card_reader_update, container, false)
    return view
  }

  fun updateProgressIndicator(progressPercent: Double) {
    // The argument is a fraction of the bar's max, not a percentage: with max 100, an argument of
    // 0.456 gives 45.6, which rounds to 46.
    progressIndicator?.progress = (progressIndicator!!.max*progressPercent).roundToInt()
  }
}
