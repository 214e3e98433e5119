package com.sollaren.customappbuilder.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.Broadcast
import com.sollaren.customappbuilder.models.ModuleType
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.ui.dialog.DialogInfo
import com.sollaren.customappbuilder.ui.viewmodel.ModuleMenuViewModel
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager
import com.att.workforcemanager.sec.R

/**
 * Base of the main menu screens. It owns the module menu view model, the main options menu (with
 * the module search; its items are handled by MainActivity.onOptionsItemSelected), the help
 * overlay and the receiver of the unread-badge broadcasts. The host activity must implement
 * MainActivityInterface.
 */
abstract class BaseMenuFragment : BaseFragment(), SearchView.OnQueryTextListener {

    protected lateinit var moduleMenuViewModel: ModuleMenuViewModel
    protected lateinit var fragmentInterface: MainActivityInterface
    protected var searchView: SearchView? = null

    /**
     * Set when a module is opened from a search; the search is closed when the menu comes back.
     */
    protected var needSearchClear = false

    /**
     * Whether the options menu offers the module search.
     */
    protected open val searchEnabled = true

    private var searchItem: MenuItem? = null
    private var dialogInfo: DialogInfo? = null
    private var badgeUpdateReceiver: BroadcastReceiver? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        fragmentInterface = context as MainActivityInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to this fragment: a rebuilt menu fragment reads the modules again, a recreated
        // one keeps its items and search text.
        moduleMenuViewModel = ViewModelProvider(this)[ModuleMenuViewModel::class.java]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)

        val item = menu.findItem(R.id.main_menu_search)
        item.isVisible = searchEnabled
        val sv = item.actionView as SearchView
        sv.queryHint = getString(R.string.search)

        // A search still running (after a recreation) is shown again.
        val text = moduleMenuViewModel.currentSearchText()
        if (text.isNotEmpty()) {
            item.expandActionView()
            sv.setQuery(text, false)
            sv.clearFocus()
        }

        sv.setOnQueryTextListener(this)
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                moduleMenuViewModel.setSearchText("")
                return true
            }
        })

        searchItem = item
        searchView = sv
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Also runs after MainActivity invalidates the menu, so the check marks follow the settings.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val dataAccess = DataAccess.getInstance()

        menu.findItem(R.id.main_menu_force_ping_rate)?.isChecked = dataAccess.forcePingRate
        menu.findItem(R.id.main_menu_use_simulated_card_reader)?.apply {
            isVisible = BuildConfigUtils.isCabInternal()
            isChecked = dataAccess.useSimulatedCardReader
        }
        // Language packs are only honoured in encore based builds.
        menu.findItem(R.id.main_menu_select_language)?.isVisible = BuildConfigUtils.isEncoreBased()
        // The vendor SDK is only there on the vendor's devices.
        menu.findItem(R.id.main_menu_disable_sentrify)?.isVisible = SonimSentrifyManager.isSentrifySupported()
    }

    override fun onResume() {
        super.onResume()
        if (needSearchClear) {
            needSearchClear = false
            searchItem?.collapseActionView()
            moduleMenuViewModel.setSearchText("")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        badgeUpdateReceiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        badgeUpdateReceiver = null
        dialogInfo?.let { if (it.isShowing) it.dismiss() }
        dialogInfo = null
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        moduleMenuViewModel.setSearchText(newText ?: "")
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        searchView?.clearFocus()
        return true
    }

    /**
     * Shows the main menu help overlay. Returns false when the screen is not ready for it. Push
     * processing is held back until the overlay is touched away.
     */
    fun showInfoDialog(): Boolean {
        val activity = activity as? BaseActionBarActivity ?: return false
        if (!isAdded || view == null) {
            return false
        }

        activity.getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing()
        dialogInfo = DialogInfo(activity, DialogInfo.TYPE_MENU, null, null).also { it.show() }
        return true
    }

    /**
     * Listens for the unread-count broadcasts of messages, orders and transfers until the view is
     * destroyed.
     */
    fun registerBadgeUpdateBroadcastReceiver(context: Context) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        badgeUpdateReceiver?.let { localBroadcastManager.unregisterReceiver(it) }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    Broadcast.UPDATE_MESSAGES_BADGE -> moduleMenuViewModel.updateBadgeCount(ModuleType.Messaging)
                    Broadcast.UPDATE_ORDERS_BADGE -> moduleMenuViewModel.updateBadgeCount(ModuleType.Dispatching)
                    Broadcast.UPDATE_TRANSFER_FORMS_BADGE -> moduleMenuViewModel.updateBadgeCount(ModuleType.FormRouting)
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(Broadcast.UPDATE_MESSAGES_BADGE)
            addAction(Broadcast.UPDATE_ORDERS_BADGE)
            addAction(Broadcast.UPDATE_TRANSFER_FORMS_BADGE)
        }
        localBroadcastManager.registerReceiver(receiver, filter)
        badgeUpdateReceiver = receiver
    }
}
