/*
 * Lists the scan or NFC entries of one form field, shows a count banner and displays an entry's
 * value when it is tapped. The entries come from the target fragment, which must implement
 * Listener and owns the list. This fragment reports deletions to that listener and then only
 * refreshes its label and adapter. Each deletion is confirmed first: the adapter or the bottom bar
 * opens a confirm dialog, and dialogPositive carries out the action. The action bar is hidden
 * while the fragment is attached and shown again on detach.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import androidx.annotation.StringRes
import com.sollaren.customappbuilder.models.FieldControlType
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormFieldScanData
import com.sollaren.customappbuilder.models.NfcScan
import com.sollaren.customappbuilder.ui.adapter.CustomScanListAdapter
import com.sollaren.customappbuilder.utilities.hideActionBar
import com.sollaren.customappbuilder.utilities.showActionBar
import com.att.workforcemanager.sec.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import app.ui.binding.FragmentScanListBinding

/**
 * Displays the list of scans, or NFCs located in one field.
 */
class ScanListFragment : BaseFragment(), ConfirmDialogFragment.Listener, AlertDialogFragment.Listener,
    CustomScanListAdapter.Listener, NavigationBarView.OnItemSelectedListener {
    interface Listener {
        /**
         * Read once in onViewCreated. The count label uses that saved reference, so it reflects a
         * deletion only if the listener removes the entry from the same list object.
         */
        val scanDataList: List<FormFieldData>?
        fun onScanDeleted(scanFieldData: FormFieldData?)
        fun onAllScansDeleted()
    }

    private var _binding: FragmentScanListBinding? = null
    private val binding get() = _binding!!
    /**
     * Set only from targetFragment in onAttach. When it stays null, the count shows 0 and
     * deletions are not reported anywhere.
     */
    private var listener: Listener? = null
    private var scanFieldDataList: List<FormFieldData>? = null
    /**
     * Stays Scan until onViewCreated reads the CONTROL_TYPE argument.
     */
    private var controlType: FieldControlType = FieldControlType.Scan

    // region Lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The caller must set a target fragment that implements Listener before showing this
        // fragment; otherwise listener stays null.
        if (targetFragment != null && targetFragment is Listener) {
            listener = targetFragment as Listener
        }
        // Paired with showActionBar in onDetach.
        hideActionBar(this, activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentScanListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onDetach() {
        super.onDetach()
        showActionBar(this, activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Get the scan data.
        scanFieldDataList = listener?.scanDataList
        val args = requireArguments()
        // A missing key falls back to Scan. valueOf throws IllegalArgumentException for any string
        // that is not an enum name, but newInstance always stores a valid name.
        controlType = FieldControlType.valueOf(args.getString(CONTROL_TYPE, FieldControlType.Scan.name))
        // Must run after scanFieldDataList is assigned, or the banner would count a null list as
        // 0.
        updateScanListCountLabel()
        // Setup the list view.
        val readOnly = args.getBoolean(READ_ONLY)
        val listView: ListView = binding.scanList
        listView.adapter = CustomScanListAdapter(
            listView.context,
            scanFieldDataList,
            this,
            readOnly,
            controlType
        )
        // The cast of value depends on controlType, so Scan entries must hold FormFieldScanData
        // and NFC entries NfcScan, or a ClassCastException is thrown. Taps on any other control
        // type do nothing.
        listView.onItemClickListener = OnItemClickListener { adapterView: AdapterView<*>, _: View?, i: Int, _: Long ->
            if (controlType === FieldControlType.Scan) {
                val value = (adapterView.getItemAtPosition(i) as FormFieldData).value
                showAlertDialog(
                    DIALOG_ID_SCAN_VALUE,
                    (value as FormFieldScanData).scanValue,
                    0,
                    0
                )
            } else if (controlType === FieldControlType.NFC) {
                val value = (adapterView.getItemAtPosition(i) as FormFieldData).value
                showAlertDialog(DIALOG_ID_SCAN_VALUE, (value as NfcScan).payload, 0, 0)
            }
        }
        // Setup the bottom nav bar.
        val bottomNavBar = view.findViewById<BottomNavigationView>(R.id.fragmentScanListBottomNavBar)
        // When the layout has no bottom bar, neither close nor delete-all is offered.
        if (bottomNavBar != null) {
            // Hide the delete option for scan data and read-only lists.
            if (controlType === FieldControlType.Scan || readOnly) {
                bottomNavBar.menu.findItem(R.id.fragmentScanListMenuItemDelete).isVisible = false
            }
            bottomNavBar.setOnItemSelectedListener(this)
        }
    }

    // endregion

    // region ConfirmDialogFragment.Listener

    override fun dialogPositive(dialogId: Int, data: Any?) {
        when (dialogId) {
            // data is expected to be the entry that onScanDeleted handed to showConfirmDialog.
            DIALOG_ID_DELETE_SCAN -> {
                // Delete the scan.
                listener?.onScanDeleted(data as FormFieldData)
                // Both refreshes rely on the listener having already removed the entry.
                updateScanListCountLabel()
                (binding.scanList.adapter as CustomScanListAdapter).updateList()
            }

            DIALOG_ID_DELETE_NFC_SCANS -> {
                // Delete all scans.
                listener?.onAllScansDeleted()
                // The list is closed instead of refreshed, because every entry has been deleted.
                parentFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Cancelling either confirmation leaves the list unchanged.
     */
    override fun dialogNegative(dialogId: Int, data: Any?) {}

    // endregion

    // region AlertDialogFragment.Listener

    override fun dialogDismissed(dialogId: Int, arg1: Long, arg2: Long) {
        // Intentionally empty
    }

    // endregion

    // region CustomScanListAdapter.Listener

    override fun onScanDeleted(scanFieldData: FormFieldData) {
        // Only asks for confirmation; the delete itself happens in dialogPositive under
        // DIALOG_ID_DELETE_SCAN.
        showConfirmDialog(
            DIALOG_ID_DELETE_SCAN,
            R.string.really_delete_scan,
            R.string.delete,
            R.string.cancel,
            scanFieldData
        )
    }

    // endregion

    // region NavigationBarView.OnItemSelectedListener

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Returning false for unknown ids tells the bar the selection was not handled.
        var handled = true
        when (item.itemId) {
            R.id.fragmentScanListMenuItemClose -> parentFragmentManager.popBackStack()
            // Passes no data, because this deletes every entry rather than one.
            R.id.fragmentScanListMenuItemDelete -> showConfirmDialog(
                DIALOG_ID_DELETE_NFC_SCANS,
                R.string.really_delete_all_entries,
                R.string.delete,
                R.string.cancel,
                null
            )
            else -> handled = false
        }
        return handled
    }

    // endregion

    // region Functions

    /**
     * Sets the text of the scan count label.
     */
    @SuppressLint("StringFormatInvalid")
    private fun updateScanListCountLabel() {
        // The entry count is the format argument, for example 3 for a three-entry list; a null
        // list gives 0.
        @StringRes val id = if (controlType === FieldControlType.NFC) R.string.banner_nfc else R.string.banner_scans
        binding.countLabel.text =
            resources.getString(id, if (scanFieldDataList == null) 0 else scanFieldDataList!!.size)
    }

    // endregion

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ScannerListFragment"
        const val READ_ONLY = "read_only"
        const val CONTROL_TYPE = "control_type"
        /**
         * Distinct ids let dialogPositive tell which confirmation returned. DIALOG_ID_SCAN_VALUE
         * tags the value alert, whose dismissal is ignored.
         */
        private const val DIALOG_ID_DELETE_SCAN = 1
        private const val DIALOG_ID_SCAN_VALUE = 2
        private const val DIALOG_ID_DELETE_NFC_SCANS = 3

        // region Factory Functions

        @JvmStatic
        fun newInstance(readOnly: Boolean, controlType: FieldControlType): ScanListFragment {
            val fragment = ScanListFragment()
            val args = Bundle()
            args.putBoolean(READ_ONLY, readOnly)
            // Stored by name so onViewCreated can restore it with valueOf.
            args.putString(CONTROL_TYPE, controlType.name)
            fragment.arguments = args
            return fragment
        }

        // endregion
    }
}
