/*
 * Shows a dialog where the user picks a transfer user from a list fetched from the server and
 * narrowed by a search field. newInstance stores the user and group ids as comma-joined strings,
 * and requestTransferUsers parses them back before making the request under TAG. Tagging the
 * request lets onDestroyView cancel it. A response with users is sorted by name, loaded into the
 * adapter and filtered again with the current search text. An empty response opens an alert, and
 * dismissing that alert reports onNoTransferUsersAvailable. Clicking a list row sets the selected
 * index, and any change to the search text clears it; the confirm button passes the selected user
 * to the listener.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.ui.binding.DialogTransferUsersBinding
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.TransferUser
import com.sollaren.customappbuilder.models.TransferUsersResponse
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.adapter.CustomTransferUserAdapter
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements AlertDialogFragment.Listener so that dismissing the no-users alert calls
 * dialogDismissed here.
 */
class TransferUsersDialogFragment : BaseDialogFragment(), AlertDialogFragment.Listener {
    private var _binding: DialogTransferUsersBinding? = null
    private val binding : DialogTransferUsersBinding
        get() = _binding!!

    /**
     * Created in onViewCreated, so code that runs earlier, such as the callbacks, reaches it only
     * through safe calls.
     */
    private var adapter: CustomTransferUserAdapter? = null

    /**
     * -1 means nothing is selected. Otherwise this is a position in the list as the adapter
     * currently presents it, so it is reset whenever the filter changes.
     */
    private var selectedItemIndex = -1

    private val requestListener = object : RequestListener {
        override fun onRequestProgress(message: String) {}
        override fun onRequestSuccess(responseInfo: Any) {
            Log.debug("onRequestSuccess(): Got transfer users response")
            // The response can arrive after the dialog has closed, so a detached fragment ignores
            // it.
            if (!this@TransferUsersDialogFragment.isAdded) {
                Log.debug("onRequestSuccess(): Dialog is closed - ignoring transfer users response")
                return
            }

            val response = responseInfo as TransferUsersResponse
            val numRecords = response.size
            if (numRecords > 0) {
                if (response.size > 1) {
                    response.sortBy { it.name }
                }

                val binding = _binding!!
                // After data arrives, the please-wait label stops acting as the empty view and is
                // hidden. A search with no matches then shows an empty list rather than the wait
                // text.
                binding.usersList.setEmptyView(null)
                binding.pleaseWaitLabel.visibility = View.GONE

                this@TransferUsersDialogFragment.adapter?.let {
                    it.updateList(response)
                    // Applies text typed while waiting, or text restored from saved state, because
                    // that text was entered before the list had items.
                    if (binding.transferUsersSearchField.text.isNotEmpty()) {
                        it.filter.filter(binding.transferUsersSearchField.text)
                    }
                }
            } else {
                val alertFragment: AlertDialogFragment = AlertDialogFragment.newInstance(
                    0, R.string.no_transfer_users,
                    R.string.submit, 0, 0
                )
                // This fragment is set as the alert's target so that dismissing the alert reaches
                // dialogDismissed.
                alertFragment.setTargetFragment(this@TransferUsersDialogFragment, 0)
                if (this@TransferUsersDialogFragment.isAdded) {
                    alertFragment.show(
                        this@TransferUsersDialogFragment.parentFragmentManager,
                        "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment"
                    )
                }
            }
        }

        override fun onRequestError(transportError: TransportError?) {
            Log.debug("onRequestError(): Got transfer users error")

            if (!this@TransferUsersDialogFragment.isAdded) {
                Log.debug("onRequestError(): Dialog is closed - ignoring transfer users error")
                return
            }

            Utilities.showMessage(MainApp.getAppContext(), transportError.toString())

            // Unauthorized, forbidden and gone errors are also saved as a login error. Every error
            // case then closes the dialog.
            if (transportError!!.isUnauthroizedOrForbiddenOrGone) {
                val dataAccess = DataAccess.getInstance()
                dataAccess.saveLoginError(transportError)
            }

            this@TransferUsersDialogFragment.dismiss()
        }
    }

    /**
     * The request code and ids are ignored. With no listener set, the dialog stays open after the
     * alert is dismissed.
     */
    override fun dialogDismissed(requestCode: Int, firstId: Long, secondId: Long) {
        val listener: Listener? = this.listener
        if (listener != null) {
            listener.onNoTransferUsersAvailable()
            this.dismiss()
        }
    }

    interface Listener {
        fun onTransferUserSelected(selectedTransferUser: TransferUser?)
        fun onNoTransferUsersAvailable()
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener comes only from the target fragment. If there is none, or it does not
        // implement Listener, the confirm button does nothing.
        if (targetFragment != null && targetFragment is Listener) {
            listener = targetFragment as Listener
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        this.dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        _binding = DialogTransferUsersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.debug("onDestroyView(): Cancelling transfer users request")
        // Cancels every request tagged with the shared TAG constant, so late callbacks are less
        // likely to reach a fragment whose view is gone.
        TransportManager.getInstance().getCabApiClient().cancelAll(TAG)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val binding = _binding!!
        // Saves the search text, which onViewCreated puts back on recreation.
        outState.putString(SEARCH_TEXT, binding.transferUsersSearchField.text.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = _binding!!

        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCH_TEXT)) {
            // The text is restored before the watcher is attached, so restoring it does not reset
            // the selection. Filtering on it waits until the response arrives.
            binding.transferUsersSearchField.setText(savedInstanceState.getString(SEARCH_TEXT))
        }

        binding.transferUsersSearchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@TransferUsersDialogFragment.adapter?.let {
                    it.filter?.filter(s.toString())
                }
                this@TransferUsersDialogFragment.selectedItemIndex = -1
                this@TransferUsersDialogFragment.adapter?.setSelectedIndex(this@TransferUsersDialogFragment.selectedItemIndex)
            }
            override fun afterTextChanged(s: Editable) {}
        })

        binding.closeButton.setOnClickListener { this@TransferUsersDialogFragment.dismiss() }
        binding.confirmButton.setOnClickListener {
            val listener: Listener? = this@TransferUsersDialogFragment.listener
            if (listener != null) {
                // If the adapter gives no user for the current index, an error message is shown
                // and the dialog stays open.
                val transferUser: TransferUser? = this@TransferUsersDialogFragment.adapter?.getItem(this@TransferUsersDialogFragment.selectedItemIndex) as TransferUser?
                if (transferUser != null) {
                    listener.onTransferUserSelected(transferUser)
                    this@TransferUsersDialogFragment.dismiss()
                } else {
                    Utilities.showMessage(MainApp.getAppContext(), this@TransferUsersDialogFragment.getString(R.string.transfer_users_select_error))
                }
            }
        }

        val context = requireContext()
        adapter = CustomTransferUserAdapter(context)
        binding.usersList.adapter = adapter
        // The please-wait label shows while the adapter is empty, meaning until the request
        // succeeds.
        binding.usersList.emptyView = binding.pleaseWaitLabel
        binding.usersList.setOnItemClickListener { _, _, position, _ ->
            this@TransferUsersDialogFragment.selectedItemIndex = position
            this@TransferUsersDialogFragment.adapter?.setSelectedIndex(position)
        }

        // The request is made each time the view is created, for example again after a
        // configuration change.
        requestTransferUsers()
    }

    private fun requestTransferUsers() {
        Log.debug("requestTransferUsers(): Requesting transfer users")

        val userIdsString = requireArguments().getString(USER_IDS)
        var userIds: MutableList<Int>? = null
        if (!userIdsString.isNullOrEmpty()) {
            // For example, "3,7" becomes [3, 7]. A missing or empty string leaves the list null,
            // and a non-numeric entry makes toInt throw.
            userIds = userIdsString.split(",").map { it.toInt() }.toMutableList()
        }
        
        val groupIdsString = requireArguments().getString(GROUP_IDS)
        var groupIds: MutableList<Long>? = null
        if (!groupIdsString.isNullOrEmpty()) {
            groupIds = groupIdsString.split(",").map{ it.toLong() }.toMutableList()
        }

        val cabApiClient = TransportManager.getInstance().getCabApiClient()
        cabApiClient.getTransferUsers(userIds, groupIds, TAG, requestListener)
    }

    companion object {
        private val Log: Logger = LoggerFactory.getLogger(TransferUsersDialogFragment::class.java)

        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment"

        private const val USER_IDS = "user_ids"
        private const val GROUP_IDS = "group_ids"
        private const val SEARCH_TEXT = "search_text"

        @JvmStatic
        fun newInstance(
            userIds: List<Int>,
            groupIds: List<Long>,
        ): TransferUsersDialogFragment {
            val fragment = TransferUsersDialogFragment()
            val args = Bundle()
            // An empty list is stored as "", which requestTransferUsers turns into a null list.
            args.putString(USER_IDS, userIds.joinToString(","))
            args.putString(GROUP_IDS, groupIds.joinToString(","))
            fragment.arguments = args
            return fragment
        }
    }
}
