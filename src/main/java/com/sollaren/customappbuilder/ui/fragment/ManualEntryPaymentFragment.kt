package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.stripe.StripeManagerProvider
import com.sollaren.customappbuilder.ui.activity.PaymentActivityListener
import com.sollaren.customappbuilder.ui.viewmodel.ManualEntryPaymentFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.ManualEntryPaymentFragmentViewModel.Status
import com.att.workforcemanager.sec.R
import com.stripe.android.view.CardInputWidget

/**
 * The payment with a card typed in by hand, reached from the collect-payment screen (same
 * arguments): the card, a pay button and what the payment reports.
 */
class ManualEntryPaymentFragment : BaseFragment() {
    private lateinit var paymentActivityListener: PaymentActivityListener
    private lateinit var viewModel: ManualEntryPaymentFragmentViewModel
    private lateinit var args: PaymentSummaryFragmentArgs

    override fun onAttach(context: Context) {
        super.onAttach(context)
        paymentActivityListener = context as PaymentActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        args = PaymentSummaryFragmentArgs.fromBundle(requireArguments())
        val context = requireContext().applicationContext
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ManualEntryPaymentFragmentViewModel(
                context, StripeManagerProvider.getStripeManager(context), DataAccess.getInstance()) as T
        }
        viewModel = ViewModelProvider(this, factory)[ManualEntryPaymentFragmentViewModel::class.java]
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manual_entry_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cardInput = view.findViewById<CardInputWidget>(R.id.manual_entry_payment_card_input)
        val messageText = view.findViewById<TextView>(R.id.manual_entry_payment_message)
        val payButton = view.findViewById<Button>(R.id.manual_entry_payment_pay_button)

        payButton.setOnClickListener {
            viewModel.startPayment(args.amountInt, args.currencyCode, args.entityType, args.entityId, null, this, cardInput)
        }
        viewModel.message.observe(viewLifecycleOwner) { message ->
            messageText.text = message
        }
        viewModel.status.observe(viewLifecycleOwner) { status ->
            // After a failure the card can be corrected and paid again
            payButton.isEnabled = status == Status.IDLE || status == Status.PAYMENT_FAILED
            if (status == Status.PAYMENT_SUCCESSFUL) {
                paymentActivityListener.onPaymentSuccess(viewModel.paymentId)
            }
        }
    }

    /** The card's confirmation comes back here */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.processPaymentResults(requestCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // A payment past the point where it can be canceled keeps the screen
            if (!viewModel.paymentInProgress) {
                findNavController().popBackStack()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
