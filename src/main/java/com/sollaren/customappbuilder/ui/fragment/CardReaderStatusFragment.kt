package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.sollaren.customappbuilder.ui.activity.PaymentActivityListener
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderStatusFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderStatusViewModelFactory
import com.att.workforcemanager.sec.R

/**
 * The collect-payment screen: the amount, the connected card reader and what it asks of the
 * customer. Connect goes to the reader list; collect takes the payment on the reader; manual entry
 * goes to the screen that takes a card typed in by hand.
 */
class CardReaderStatusFragment : BaseFragment() {
    private lateinit var paymentActivityListener: PaymentActivityListener
    private lateinit var viewModel: CardReaderStatusFragmentViewModel
    private lateinit var args: PaymentSummaryFragmentArgs

    override fun onAttach(context: Context) {
        super.onAttach(context)
        paymentActivityListener = context as PaymentActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        args = PaymentSummaryFragmentArgs.fromBundle(requireArguments())
        val factory = CardReaderStatusViewModelFactory(requireContext().applicationContext)
        viewModel = ViewModelProvider(this, factory)[CardReaderStatusFragmentViewModel::class.java]
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_reader_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.card_reader_status_amount).text = args.amountFormatted
        val readerText = view.findViewById<TextView>(R.id.card_reader_status_reader)
        val messageText = view.findViewById<TextView>(R.id.card_reader_status_message)
        val progress = view.findViewById<ProgressBar>(R.id.card_reader_status_progress)
        val connectButton = view.findViewById<Button>(R.id.card_reader_status_connect_button)
        val collectButton = view.findViewById<Button>(R.id.card_reader_status_collect_button)
        val manualEntryButton = view.findViewById<Button>(R.id.card_reader_status_manual_entry_button)

        connectButton.setOnClickListener {
            findNavController().navigate(R.id.action_to_card_reader_list)
        }
        manualEntryButton.setOnClickListener {
            findNavController().navigate(R.id.action_to_manual_entry_payment, requireArguments())
        }
        collectButton.setOnClickListener {
            viewModel.collectPayment(args.amountInt, args.currencyCode, args.entityType, args.entityId)
        }
        view.findViewById<Button>(R.id.card_reader_status_cancel_button).setOnClickListener {
            // While the reader waits for the card, cancel stops the wait; otherwise back to the summary
            if (viewModel.status.value == CardReaderStatusFragmentViewModel.Status.COLLECTING) {
                viewModel.cancelPayment()
            } else {
                findNavController().popBackStack()
            }
        }

        viewModel.reader.observe(viewLifecycleOwner) { reader ->
            readerText.text = reader ?: getString(R.string.card_reader_not_connected)
        }
        viewModel.message.observe(viewLifecycleOwner) { message ->
            messageText.text = message
        }
        viewModel.status.observe(viewLifecycleOwner) { status ->
            val collecting = status == CardReaderStatusFragmentViewModel.Status.COLLECTING
            progress.visibility = if (collecting) View.VISIBLE else View.GONE
            connectButton.isEnabled = status == CardReaderStatusFragmentViewModel.Status.NOT_CONNECTED
                    || status == CardReaderStatusFragmentViewModel.Status.CONNECTED
            collectButton.isEnabled = status == CardReaderStatusFragmentViewModel.Status.CONNECTED
            manualEntryButton.isEnabled = !collecting
            if (status == CardReaderStatusFragmentViewModel.Status.SUCCESS) {
                paymentActivityListener.onPaymentSuccess(viewModel.paymentId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A reader may have been connected or lost while another screen was shown
        viewModel.refresh()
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
