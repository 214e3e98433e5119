package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderInfo
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderListFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderListViewModelFactory
import com.att.workforcemanager.sec.R

/**
 * The card readers found nearby. Tapping one connects it (asking for a location first when the
 * reader has none) and goes back to the collect-payment screen.
 */
class CardReaderListFragment : BaseFragment(), ConfirmDialogFragment.Listener {
    companion object {
        private const val DIALOG_ID_UPDATE_AVAILABLE = 1
    }

    private lateinit var viewModel: CardReaderListFragmentViewModel
    private var readers: List<CardReaderInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = CardReaderListViewModelFactory(requireContext().applicationContext)
        viewModel = ViewModelProvider(this, factory)[CardReaderListFragmentViewModel::class.java]

        setFragmentResultListener(CardReaderLocationListFragment.FRAGMENT_RESULTS) { _, bundle ->
            bundle.getString(CardReaderLocationListFragment.CARD_READER_LOCATION_ID)?.let {
                viewModel.connectToLocation(it)
            }
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_reader_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val statusText = view.findViewById<TextView>(R.id.card_reader_list_status)
        val listView = view.findViewById<ListView>(R.id.card_reader_list)
        val searchButton = view.findViewById<Button>(R.id.card_reader_list_search_button)

        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, ArrayList())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            readers.getOrNull(position)?.let { viewModel.connect(it.serialNumber, it.locationId) }
        }
        searchButton.setOnClickListener { viewModel.discover() }

        viewModel.readers.observe(viewLifecycleOwner) { list ->
            readers = list
            adapter.clear()
            adapter.addAll(list.map { it.serialNumber })
        }
        viewModel.status.observe(viewLifecycleOwner) { status ->
            val busy = status == CardReaderListFragmentViewModel.Status.CONNECTING
                    || status == CardReaderListFragmentViewModel.Status.UPDATING
            listView.isEnabled = !busy
            searchButton.isEnabled = !busy
            when (status) {
                CardReaderListFragmentViewModel.Status.DISCOVERING ->
                    statusText.text = getString(R.string.card_reader_searching)
                CardReaderListFragmentViewModel.Status.CONNECTING ->
                    statusText.text = getString(R.string.card_reader_connecting)
                CardReaderListFragmentViewModel.Status.UPDATING ->
                    statusText.text = getString(R.string.card_reader_updating)
                CardReaderListFragmentViewModel.Status.ERROR -> statusText.text = viewModel.message
                CardReaderListFragmentViewModel.Status.LOCATION_REQUIRED -> {
                    viewModel.locationRequested()
                    findNavController().navigate(R.id.action_to_card_reader_location_list)
                }
                CardReaderListFragmentViewModel.Status.UPDATE_AVAILABLE -> showUpdateAvailableDialog()
                CardReaderListFragmentViewModel.Status.CONNECTED -> findNavController().popBackStack()
                else -> {}
            }
        }
        viewModel.updateEstimate.observe(viewLifecycleOwner) { estimate -> showUpdateDialog(estimate) }
        viewModel.updateProgress.observe(viewLifecycleOwner) { progress ->
            (parentFragmentManager.findFragmentByTag(CardReaderUpdateDialogFragment.TAG) as? CardReaderUpdateDialogFragment)
                ?.updateProgressIndicator(progress.toDouble())
        }
    }

    private fun showUpdateAvailableDialog() {
        if (parentFragmentManager.findFragmentByTag(ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG) == null) {
            showConfirmDialog(DIALOG_ID_UPDATE_AVAILABLE,
                getString(R.string.card_reader_update_available, viewModel.availableUpdate),
                R.string.card_reader_update_now, R.string.card_reader_update_later, null)
        }
    }

    /** Shows the update progress while estimate is set, and closes it after */
    private fun showUpdateDialog(estimate: String?) {
        val dialog = parentFragmentManager.findFragmentByTag(CardReaderUpdateDialogFragment.TAG) as? CardReaderUpdateDialogFragment
        if (estimate != null && dialog == null) {
            CardReaderUpdateDialogFragment.newInstance(estimate).show(parentFragmentManager, CardReaderUpdateDialogFragment.TAG)
        } else if (estimate == null) {
            dialog?.dismiss()
        }
    }

    override fun dialogPositive(dialogId: Int, tag: Any?) {
        viewModel.startUpdate()
    }

    override fun dialogNegative(dialogId: Int, tag: Any?) {
        viewModel.skipUpdate()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            findNavController().popBackStack()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
