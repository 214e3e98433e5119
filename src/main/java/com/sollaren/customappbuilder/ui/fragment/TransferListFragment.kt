/*
 * Lists the active transfer forms from the data layer, lets the user search, sort and refresh
 * them, and forwards taps on a form to the hosting activity through TransferActivityListener. Sort
 * state lives in the options object read from the data layer once per instance; each sort menu tap
 * flips the order, writes the options back, rebuilds the menu titles and reloads the list. Refresh
 * asks the transport client for the active transfers and reloads the list from the data layer on
 * success, and a pending request is cancelled by tag on pause. The first load checks the transfer
 * engine version and aborts the screen if unsupported, and a submission-failure flag given at
 * creation shows an alert before the list is loaded.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.TransferListBinding
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.SortOrder
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity
import com.sollaren.customappbuilder.ui.activity.TransferActivityListener
import com.sollaren.customappbuilder.ui.adapter.CustomTransferListAdapter
import com.sollaren.customappbuilder.ui.dialog.DialogInfo
import com.sollaren.customappbuilder.utilities.NotificationMgr
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

class TransferListFragment : BaseFragment(), SearchView.OnQueryTextListener,
    AlertDialogFragment.Listener {

    private val da: IDataAccess = DataAccess.getInstance()

    private var _binding: TransferListBinding? = null
    private val binding get() = _binding!!

    private var adapter: CustomTransferListAdapter? = null
    private var searchView: SearchView? = null
    private var listener: TransferActivityListener? = null

    /**
     * True until the first updateTransfers call with an adapter present runs the engine check;
     * saved across recreation and set true again after each successful refresh, so the reload that
     * follows checks again.
     */
    private var checkTransferEngineVersionSupported = true
    private var dialogInfo: DialogInfo? = null

    /**
     * Read once when the fragment is created; the sort menu handlers change this object and assign
     * it back to the data layer to keep the choice.
     */
    private val transferListSortOptions = da.transferListSortOptions

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement TransferActivityListener; otherwise the cast throws
        // here.
        listener = context as TransferActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.menu_transfer_list, menu)
        super.onCreateOptionsMenu(menu, inflater)

        val searchItem = menu.findItem(R.id.transferSearchMenuItem)
        val searchView = searchItem.actionView as SearchView
        this.searchView = searchView
        searchView.setOnQueryTextListener(this)
        searchView.queryHint = requireContext().getString(R.string.search)
        // Looks up the SearchView's inner query field by its resource id to colour the typed text
        // with the accent colour string from the data layer, which parseColor must be able to
        // read.
        val text = searchView.findViewById<EditText>(com.stripe.android.R.id.search_src_text)
        text.setTextColor(Color.parseColor(da.accentTextColor))

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        _binding = TransferListBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.transferHelpMenuItem -> {
                showInfoDialog(da, null, true)
                return true
            }
            R.id.transferRefreshMenuItem -> {
                refreshTransfers()
                return true
            }
            R.id.transferSortDateTimeMenuItem -> {
                // Sets this key and flips the current order, so repeated taps alternate between
                // Ascending and Descending; the order is shared by both keys, so switching from
                // name to date also flips it.
                transferListSortOptions.sortKey = "last_submitted"
                transferListSortOptions.sortOrder = if (transferListSortOptions.sortOrder == SortOrder.Ascending )
                    SortOrder.Descending else SortOrder.Ascending
                da.transferListSortOptions = transferListSortOptions
                // Invalidating the menu makes onPrepareOptionsMenu run again so the arrow moves to
                // the chosen item.
                requireActivity().invalidateOptionsMenu()
                updateTransfers()
                return true
            }
            R.id.transferSortFormNameMenuItem -> {
                // Same flow as the date item, keyed on the form name instead.
                transferListSortOptions.sortKey = "name"
                transferListSortOptions.sortOrder = if (transferListSortOptions.sortOrder == SortOrder.Ascending )
                    SortOrder.Descending else SortOrder.Ascending
                da.transferListSortOptions = transferListSortOptions
                requireActivity().invalidateOptionsMenu()
                updateTransfers()
                return true
            }
        }   // when

        // Returning false leaves unhandled items, such as the search item, to other handlers.
        return false
    }

    override fun onPause() {
        super.onPause()
        // Make sure swipe refresh is restored properly.
        binding.transferSwipeLayout.isRefreshing = false
        binding.transferEmptySwipeLayout.isRefreshing = false
        // Cancels an in-flight refresh started with the CANCEL_REFRESH tag.
        TransportManager.getInstance().cancelRequest(CANCEL_REFRESH)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Only the two known keys mark an item; any other stored key leaves both titles as
        // inflated.
        when (transferListSortOptions.sortKey) {
            "last_submitted" -> configSortMenuItem(
                menu,
                R.id.transferSortDateTimeMenuItem
            )
            "name" -> configSortMenuItem(
                menu,
                R.id.transferSortFormNameMenuItem
            )
        }   // when
    }


    /**
     * The active item gets an up arrow for Ascending and a down arrow otherwise, and the other
     * item is formatted with an empty string so it shows none; for example key name with
     * Descending gives the form name title a down arrow and the date title no arrow.
     */
    private fun configSortMenuItem(menu: Menu, itemId: Int) {
        //"↑↓"
        val sortArrow = if (transferListSortOptions.sortOrder == SortOrder.Ascending) "\u2191" else "\u2193"
        when (itemId) {
            R.id.transferSortDateTimeMenuItem -> {
                menu.findItem(R.id.transferSortDateTimeMenuItem)
                    .setTitle(
                        requireContext().resources.getString(
                            R.string.date_and_time,
                            sortArrow
                        )
                    )
                menu.findItem(R.id.transferSortFormNameMenuItem)
                    .setTitle(requireContext().resources.getString(R.string.form_name, ""))
            }
            R.id.transferSortFormNameMenuItem -> {
                menu.findItem(R.id.transferSortFormNameMenuItem)
                    .setTitle(requireContext().resources.getString(R.string.form_name, sortArrow))
                menu.findItem(R.id.transferSortDateTimeMenuItem)
                    .setTitle(requireContext().resources.getString(R.string.date_and_time, ""))
            }
        }   // when
    }


    override fun onResume() {
        super.onResume()
        // Asks for the help dialog only while visible; showInfoDialog itself shows it only on the
        // first visit unless called from the help action.
        if (isVisible) {
            showInfoDialog(da)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(
            CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED,
            checkTransferEngineVersionSupported
        )
    }

    override fun onStop() {
        super.onStop()
        // Dismisses a help dialog still on screen and drops the reference, so a later stop does
        // not touch an old dialog.
        dialogInfo?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        dialogInfo = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Restores the version-check flag so a recreated fragment does not repeat a check that
        // already ran.
        if (savedInstanceState != null) {
            checkTransferEngineVersionSupported =
                savedInstanceState.getBoolean(CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED)
        }


        // Configure the refresh layout (click the refresh icon to refresh, or swipe down).
        initSwipeLayout(binding.transferSwipeLayout)
        initSwipeLayout(binding.transferEmptySwipeLayout)
        adapter = CustomTransferListAdapter(requireContext())
        binding.transferListView.adapter = adapter
        // The empty swipe layout replaces the list when the adapter has no items, which is why
        // both layouts get the same refresh wiring.
        binding.transferListView.emptyView = binding.transferEmptySwipeLayout
        binding.transferHelpButton.setOnClickListener {
            showInfoDialog(da, null, true)
        }

        // The submission-failure flag from newInstance is read once and then removed from the
        // arguments, so a recreated view loads the list instead of showing the alert again.
        updateTransfers(
            arguments?.containsKey("submission_failure") ?: false
        )
        arguments?.remove("submission_failure")

        binding.transferListView.setOnItemClickListener { _, _, position, _ ->
            adapter?.getItem(position)?.let {
                listener?.let { listener ->
                    it as TransferForm
                    // Removed forms go to their own callback; other forms are opened, and any
                    // status other than Read also triggers the unread callback after opening.
                    if (it.syncStatus == SyncStatusType.Removed) {
                        listener.onRemovedTransferSelected(it.formHeaderId)
                    } else {
                        listener.onTransferSelected(it.formHeaderId, it.syncStatus)
                        if(it.syncStatus != SyncStatusType.Read) {
                            listener.onUnreadTransferSelected(it.formHeaderId)
                        }
                    }
                }
            }
        }   // setOnItemClickListener
    }


    private fun initSwipeLayout(layout: SwipeRefreshLayout) {
        layout.setOnRefreshListener { refreshTransfers() }
        layout.setColorSchemeResources(
            R.color.android_blue,
            R.color.android_green,
            R.color.black_20,
            R.color.android_green
        )
    }


    private fun refreshTransfers() {
        // Both spinners are turned on because either layout may be the one on screen; both are
        // turned off again on error and on success.
        binding.transferSwipeLayout.isRefreshing = true
        binding.transferEmptySwipeLayout.isRefreshing = true
        val transportManager = TransportManager.getInstance()
        // Go get the up-to-date transfer forms.
        transportManager.cabApiClient.getActiveTransfers(
                CANCEL_REFRESH,
                object : RequestListener {
                    override fun onRequestError(e: TransportError?) {
                        binding.transferSwipeLayout.isRefreshing = false
                        binding.transferEmptySwipeLayout.isRefreshing = false
                        Utilities.showMessage(MainApp.getAppContext(), e.toString())
                        // Only unauthorized, forbidden or gone errors are saved as login errors
                        // and reported to the activity; other errors only show the message.
                        if (e!!.isUnauthroizedOrForbiddenOrGone()) {
                            da.saveLoginError(e)
                            listener?.onTransportError()
                        }
                    }

                    override fun onRequestProgress(msg: String) {}
                    override fun onRequestSuccess(result: Any?) {
                        // Re-arms the engine check so the reload below runs it against the freshly
                        // fetched transfers.
                        checkTransferEngineVersionSupported = true
                        updateTransfers()
                        binding.transferSwipeLayout.isRefreshing = false
                        binding.transferEmptySwipeLayout.isRefreshing = false
                    }
                }, false
            )   // getActiveTransfers()
    }

    fun showInfoDialog(
        da: IDataAccess,
        activity: Activity? = null,
        isHelpAction: Boolean = false,
    ) {

        // The dialog appears automatically only until the help-shown flag is set, which happens
        // just before showing it; the help action shows it every time.
        if (isHelpAction || !da.transferListHelpShown) {
            // Falls back to the fragment's own activity, which must be a BaseActionBarActivity or
            // the cast throws.
            val activity = (activity ?: getActivity()!!) as BaseActionBarActivity
            // Do not allow any broadcasts to be processed while the help dialog is up.
            activity.pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing()
            da.setTransferListHelpShown()
            dialogInfo = DialogInfo(activity, 3, null, null)
            dialogInfo!!.show()
        }
    }

    // Update the list of active transfers.
    fun updateTransfers(
        submissionFailure: Boolean = false
    ) {
        // Does nothing before onViewCreated has created the adapter.
        if (adapter != null) {
            if (checkTransferEngineVersionSupported) {
                // Only check the engine version once.
                checkTransferEngineVersionSupported = false
                if (!da.checkTransferFormDefinitionsEngineVersionSupported()) {
                    Log.error("Transfer list aborted due to transfer engine engine version not supported")
                    Utilities.showMessage(
                        requireContext(),
                        resources.getString(R.string.module_engine_error)
                    )
                    // On an unsupported engine the activity is told to abort and neither the list
                    // nor the alert is shown.
                    listener?.fragmentAbort()
                    return
                }   // if
            }   // if
            // Clears any search query before the list is replaced or the alert is shown.
            clearSearchText()
            if (submissionFailure)
                // With a submission failure the alert is shown instead of loading; the list is
                // loaded later from dialogDismissed.
                showSubmissionFailureDialog()
            else {
                val transferForms = da.getTransferFormsList(false, transferListSortOptions)
                Log.debug(
                    "TransferListFragment.updateTransfers(): transferForms.size={}",
                    transferForms.size
                )
                adapter!!.updateList(transferForms)
            }
        }
    }


    private fun clearSearchText() {
        if (searchView != null)
            searchView!!.setQuery("", false)
    }


    private fun showSubmissionFailureDialog() {
        // dialogDismissed ignores the extra and user data values, so zero is passed for both.
        showAlertDialog(
            SUBMISSION_FAILURE_DIALOG_ID,
            R.string.transfer_submission_error,
            0L,
            0L
        )
    }


    /**
     * Called when the user has dismissed an alert dialog; after the submission failure
     * dialog the list is refreshed.
     */
    override fun dialogDismissed(
        dialogId: Int,
        extra: Long,
        userDataKey: Long
    ) {
        if (dialogId == SUBMISSION_FAILURE_DIALOG_ID) {
            // Loads the list that was skipped while the failure alert was shown.
            updateTransfers()
            enableMainScreenNotification()
        }
    }

    override fun onQueryTextChange(query: String): Boolean {
        adapter?.let {
            // Filters the adapter on every keystroke; returning false leaves the SearchView's
            // default handling in place.
            it.filter?.filter(query)
        }
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        adapter?.let {
            // Submitting applies the same filter as typing, so submit adds nothing beyond the last
            // change.
            it.filter?.filter(query)
        }
        return false
    }

    private fun enableMainScreenNotification() {
        // Move the GPS tracking notification back to the main screen.
        val locationService = MainApp.getInstance().locationService
        if (locationService != null) {
            Log.debug("Mapping GPS tracking notification notification to main screen")
            locationService.enableMainScreenNotification()
        }
        NotificationMgr.cancelNotification(requireContext(), 1008)
    }

    companion object {

        const val TAG: String = "com.sollaren.customappbuilder.ui.fragment.TransfersListFragment"

        // Passed to cancelRequest().
        const val CANCEL_REFRESH = "cancel_refresh"
        private const val CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED =
            "check_transfer_engine_version_supported"
        private const val SUBMISSION_FAILURE_DIALOG_ID = 1

        @JvmStatic
        fun newInstance(submissionFailure: Boolean) =
            TransferListFragment().apply {
                // Arguments are set only for a failure, so onViewCreated's null-safe check yields
                // false otherwise.
                if (submissionFailure) {
                    arguments = Bundle().apply {
                        putBoolean("submission_failure", true)
                    }
                }
            }
    }
}
