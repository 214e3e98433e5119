/*
 * Shows a payment summary screen built from navigation arguments. It displays the formatted amount
 * and uses the integer amount to pick an explanatory text and which bottom-bar actions to show.
 * Collect asks the view model to start a payment, and the view model's status LiveData is turned
 * into progress dialogs, error alerts, or navigation to the collect-payment destination. Skip
 * first asks for confirmation through ConfirmDialogFragment, and only its positive callback
 * reports the skip. Cancel, Up and Submit go straight to the host's PaymentActivityListener.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.ui.activity.PaymentActivityListener
import com.sollaren.customappbuilder.ui.viewmodel.PaymentSummaryFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.PaymentSummaryFragmentViewModelFactory
import com.att.workforcemanager.sec.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

/*
 * Shows the payment amount and lets the user skip, collect or submit
 */
class PaymentSummaryFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener, ConfirmDialogFragment.Listener {
    /**
     * Assigned in onViewCreated before showSubmitButton or showCollectButton use its menu.
     */
    private lateinit var bottomNavBar: BottomNavigationView
    private lateinit var paymentActivityListener: PaymentActivityListener
    private lateinit var viewModel: PaymentSummaryFragmentViewModel
    /**
     * navArgs reads the fragment's arguments lazily, on first access.
     */
    private val args: PaymentSummaryFragmentArgs by navArgs()

    /*
     * Creates and returns the view model
     */
    private fun createViewModel(): PaymentSummaryFragmentViewModel {
        val application = requireContext().applicationContext
        val factoryFactory = PaymentSummaryFragmentViewModelFactory(application)
        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes.
        return ViewModelProvider(this, factoryFactory)[PaymentSummaryFragmentViewModel::class.java]
    }

    /*
     * Called when the view model reports a new status
     */
    private fun handleStatus(s: PaymentSummaryFragmentViewModel.Status?) {
        // Any status other than IDLE closes the progress dialog first, including null.
        // SHOW_PROGRESS_DIALOG therefore closes it and opens it again, while IDLE leaves an open
        // one in place.
        if (s !== PaymentSummaryFragmentViewModel.Status.IDLE) closeProgressDialog()
        when (s) {
            PaymentSummaryFragmentViewModel.Status.SUCCESS -> showCollectPaymentScreen()
            // Both location statuses show the same message.
            PaymentSummaryFragmentViewModel.Status.LOCATION_NOT_ENABLED -> showAlertDialog(
                0,
                getString(R.string.payment_no_location_error),
                0L,
                0L
            )
            PaymentSummaryFragmentViewModel.Status.LOCATION_PERMISSION_NOT_GRANTED -> showAlertDialog(
                0,
                getString(R.string.payment_no_location_error),
                0L,
                0L
            )
            PaymentSummaryFragmentViewModel.Status.PAYMENTS_NOT_ENABLED -> showAlertDialog(
                0,
                getString(R.string.payment_not_enabled_error),
                0L,
                0L
            )
            PaymentSummaryFragmentViewModel.Status.STRIPE_ACCOUNT_NOT_VALID -> showAlertDialog(
                0,
                getString(R.string.payment_strip_account_not_valid_error),
                0L,
                0L
            )
            // This is the only alert whose text comes from the view model rather than a string
            // resource.
            PaymentSummaryFragmentViewModel.Status.HANDSET_API_ERROR -> showAlertDialog(
                0,
                viewModel.getErrorMessage(),
                0L,
                0L
            )
            PaymentSummaryFragmentViewModel.Status.NETWORK_CONNECTION_NOT_AVAILABLE -> showAlertDialog(
                0,
                getString(R.string.no_network),
                0L,
                0L
            )
            PaymentSummaryFragmentViewModel.Status.ERROR_FETCHING_ACCOUNT_INFO -> showAlertDialog(
                0,
                getString(R.string.payment_cant_fetch_account_info_error),
                0L,
                0L
            )
            PaymentSummaryFragmentViewModel.Status.SHOW_PROGRESS_DIALOG -> showProgressDialog(R.string.init_payment_system)
            else -> Log.error("handleStatus(): Invalid status")
        }
    }

    /*
     * Shows the skip and collect menu items
     * and hides the submit item
     */
    private fun showCollectButton() {
        val menu = bottomNavBar.menu
        menu.findItem(R.id.payment_summary_skip_menu_item).isVisible = true
        menu.findItem(R.id.payment_summary_collect_menu_item).isVisible = true
        menu.findItem(R.id.payment_summary_submit_menu_item).isVisible = false
    }

    /*
     * Called when we want to go to the
     * Collect Payment Fragment
     */
    private fun showCollectPaymentScreen() {
        // Forwards all five navigation arguments unchanged to the collect-payment destination.
        val action = PaymentSummaryFragmentDirections.actionToCollectPayment(
            args.amountInt,
            args.amountFormatted,
            args.currencyCode,
            args.entityType,
            args.entityId
        )
        findNavController().navigate(action)
    }

    /*
     * Puts up a dialog asking if the user is sure
     * they want to continue without collecting a payment
     */
    private fun showSkipConfirmDialog() {
        // The message includes the formatted amount, and the positive button uses the submit_form
        // label.
        ConfirmDialogFragment.newInstance(
            0, getString(R.string.payment_skip_confirm, args.amountFormatted),
            R.string.submit_form, R.string.cancel, null
        ).let { fragment ->
            fragment.setTargetFragment(this, 0)
            // The dialog is targeted at this fragment, which implements
            // ConfirmDialogFragment.Listener, so the answer comes back through dialogPositive or
            // dialogNegative.
            fragment.show(parentFragmentManager, null)
        }
    }

    /*
     * Shows only the submit menu item
     */
    private fun showSubmitButton() {
        val menu = bottomNavBar.menu
        menu.findItem(R.id.payment_summary_skip_menu_item).isVisible = false
        menu.findItem(R.id.payment_summary_collect_menu_item).isVisible = false
        menu.findItem(R.id.payment_summary_submit_menu_item).isVisible = true
    }

    /*
     * Called when the fragment is
     * required to attach/connect to the activity we are in
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PaymentActivityListener, or this cast throws
        // ClassCastException.
        paymentActivityListener = context as PaymentActivityListener
    }

    /*
     * Called when the fragment is created
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
        setHasOptionsMenu(true) // needed to enable back button
    }

    /*
     * Called when a bottom nav menu item is selected
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handled items return true so the bar shows them as selected, and unknown ids return
        // false.
        return when (item.itemId) {
            R.id.payment_summary_cancel_menu_item -> {
                paymentActivityListener.onPaymentCancel()
                true
            }
            R.id.payment_summary_collect_menu_item -> {
                // The result arrives later through the status observer, where SUCCESS navigates to
                // collection.
                viewModel.collectPayment()
                true
            }
            R.id.payment_summary_skip_menu_item -> {
                showSkipConfirmDialog()
                true
            }
            R.id.payment_summary_submit_menu_item -> {
                // Submit is the only action left for amounts that cannot be collected.
                paymentActivityListener.onPaymentUndefined()
                true
            }
            else -> false
        }
    }

    /*
     * For back button
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's Up button behaves exactly like the cancel menu item.
            android.R.id.home -> {
                paymentActivityListener.onPaymentCancel()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /*
     * Called right after onCreateView() to finish
     * initializing the UI
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // parseColor below throws IllegalArgumentException if the accent string is not a colour it
        // can parse.
        super.onViewCreated(view, savedInstanceState)

        // Sets the color of the divider line
        view.findViewById<FrameLayout>(R.id.payment_summary_divider1)
            .setBackgroundColor(Color.parseColor(DataAccess.getInstance().getAccentColor()))

        // Stuff in the body
        view.findViewById<TextView>(R.id.payment_summary_amount).text = args.amountFormatted
        val txt = view.findViewById<TextView>(R.id.payment_summary_text)

        // Register observer
        viewModel.status.observe(viewLifecycleOwner) { s: PaymentSummaryFragmentViewModel.Status? ->
            handleStatus(
                s
            )
        }
        // Must be set before the branches below change its menu.
        bottomNavBar = view.findViewById(R.id.payment_summary_bottom_nav_bar)

        // Amounts outside the collectable range can only be submitted
        if (args.amountInt == 0) {
            txt.text = getString(R.string.payment_summary_text_amount_eq_0)
            showSubmitButton()
        }
        else if (args.amountInt < 50) {
            // Negative amounts also land here, because they are below 50.
            txt.text = getString(R.string.payment_summary_text_amount_lt_50)
            showSubmitButton()
        }
        else if(args.amountInt > 99999999){
            // For example, 100000000 ends up here, while 99999999 still counts as collectable.
            txt.text = getString(R.string.payment_summary_text_amount_gt_99999999)
            showSubmitButton()
        }
        else{
            // Reached for amounts from 50 to 99999999 inclusive; for example, 1250 shows this text
            // with Skip and Collect.
            txt.text = getString(R.string.payment_summary_text_amount_gt_0)
            showCollectButton()
        }

        // handle btm nav bar events
        bottomNavBar.setOnItemSelectedListener(this)
        // Runs last, after the observer and the bar listener are in place, so statuses it produces
        // are handled.
        viewModel.initialize()
    }

    /*
     * Call back from ConfirmDialogFragment for negative
     */
    override fun dialogNegative(i: Int, o: Any?) {
        // user does nothing.
    }

    /*
     * Call back from ConfirmDialogFragment for positive
     */
    override fun dialogPositive(i: Int, o: Any?) {
        // Only a confirmed skip reaches the activity, while cancelling leaves the screen as it
        // was.
        paymentActivityListener.onPaymentSkip()
    }

    /*
     * Called to create the UI that we return
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views inside this layout are looked up afterwards, in onViewCreated.
        return inflater.inflate(R.layout.fragment_payment_summary, container, false)
    }
}
