/*
 * Shows a searchable custom list and reports the user's choice back to the caller through a local
 * broadcast. A caller starts it with showCustomListSearchScreen, which checks filters and network,
 * passes the title, caption, form field data (as JSON) and filters as extras, and registers the
 * caller's receiver for CUSTOM_LIST_BROADCAST. onCreate builds the RecyclerView and hands loading
 * and filtering to CustomCustomListSearchAdapter; typed text and scanned values both end in
 * filter. A row click broadcasts the list and row as JSON and finishes, while back or Up
 * broadcasts only a closed flag. Receivers read the broadcast with getCustomList, getSelectedRow
 * and isSearchClosed.
 */
package com.sollaren.customappbuilder.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ActivityCustomListSearchBinding
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.CustomList
import com.sollaren.customappbuilder.models.CustomListDataRow
import com.sollaren.customappbuilder.models.CustomListFormFieldData
import com.sollaren.customappbuilder.ui.adapter.CustomCustomListSearchAdapter
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

/**
 * The activity is its own adapter click listener and its own search text watcher, so it passes
 * this to both.
 */
class CustomListSearchActivity : BaseActionBarActivity(), CustomCustomListSearchAdapter.ClickListener, TextWatcher {
    companion object {
        const val CUSTOM_LIST = "custom_list"
        const val SELECTED_ROW = "selected_row"
        const val CUSTOM_LIST_FORM_FIELD_DATA = "custom_list_form_field_data"
        const val FILTERS = "filters"
        const val TITLE = "title"
        const val CAPTION = "caption"
        /**
         * Request code sent with the scanner intent and checked again in onActivityResult.
         */
        const val SCAN_RESULT_CODE: Int = 1

        /**
         * Single action for both the selection and the close broadcasts; receivers tell them apart
         * with isSearchClosed.
         */
        const val CUSTOM_LIST_BROADCAST = "com.sollaren.customappbuilder.CUSTOM_LIST_BROADCAST"
        const val SEARCH_CLOSED = "search_closed"

        /**
         * Display the custom list search
         *
         * @param context the context
         * @param title   the title
         * @param caption the caption
         * @param customListFormFieldData the custom list form field data
         * @param filters the field filters
         * @param broadcastReceiver the broadcast receiver
         */
        @JvmStatic
        fun showCustomListSearchScreen(context: Context,
                                       title: String,
                                       caption: String,
                                       customListFormFieldData: CustomListFormFieldData,
                                       filters: HashMap<Int, String>,
                                       broadcastReceiver: BroadcastReceiver) {
            // When the filters fail validation, the user sees a message and the error is logged;
            // the activity is not started and the receiver is not registered.
            if (!customListFormFieldData.validateFilters()) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_multiple_filters))
                BaseActionBarActivity.Log.error("showCustomListSearchScreen(): Multiple list filters detected, ID={}", customListFormFieldData.companyModuleId)
                return
            }

            // Without network data the launch is abandoned the same way, before any intent or
            // receiver registration.
            if (!NetworkMonitor.getInstance().isNetworkDataAvailable()) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_no_network))
                return
            }

            val intent = Intent(context, CustomListSearchActivity::class.java)
            intent.putExtra(TITLE, title)
            intent.putExtra(CAPTION, caption)
            // The form field data travels as a JSON string and is rebuilt in onCreate with
            // BaseModel.fromJson; the filters HashMap goes in as a Serializable extra.
            intent.putExtra(CUSTOM_LIST_FORM_FIELD_DATA, customListFormFieldData.toJson())
            intent.putExtra(FILTERS, filters)
            context.startActivity(intent)

            val broadcastReceiverFilter = IntentFilter(CUSTOM_LIST_BROADCAST)
            // The receiver is registered only on the path that actually started the activity, so
            // it hears either a selection or a close broadcast from it.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, broadcastReceiverFilter)
        }

        /**
         * Get the custom list
         *
         * @param intent The intent
         */
        @JvmStatic
        fun getCustomList(intent: Intent): CustomList {
            // Decodes the CUSTOM_LIST JSON written by sendBroadcast; close broadcasts carry no
            // such extra, so check isSearchClosed first.
            return BaseModel.getGson().fromJson(intent.getStringExtra(CUSTOM_LIST), CustomList::class.java)
        }

        /**
         * Get the selected row
         *
         * @param intent The intent
         */
        @JvmStatic
        fun getSelectedRow(intent: Intent): CustomListDataRow {
            return BaseModel.getGson().fromJson(intent.getStringExtra(SELECTED_ROW), CustomListDataRow::class.java)
        }

        /**
         * Determine whether the search was closed
         *
         * @param intent The intent
         */
        @JvmStatic
        fun isSearchClosed(intent: Intent): Boolean {
            // Only the presence of the extra matters, not its value.
            return intent.hasExtra(SEARCH_CLOSED)
        }
    }

    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned only when the intent has CUSTOM_LIST_FORM_FIELD_DATA; filter, onBackPressed and
     * onPause cast it, so the activity must be launched with that extra as
     * showCustomListSearchScreen does.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: LinearLayoutManager

    lateinit var binding: ActivityCustomListSearchBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")

        binding = ActivityCustomListSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Utilities.setTheme(this)

        if (intent.hasExtra(TITLE)) {
            Utilities.setTitle(this, intent.getStringExtra(TITLE))
        }

        if (intent.hasExtra(CAPTION)) {
            val caption = intent.getStringExtra(CAPTION)
            binding.activityCustomListSearchCaption.setText(caption)
            // doOnPreDraw runs after layout, when lineCount and height hold measured values.
            binding.activityCustomListSearchCaption.doOnPreDraw {
                if (binding.activityCustomListSearchCaption.lineCount > 1) {
                    // limit the caption height if it is more than one line
                    val captionMetricsHeight = binding.activityCustomListSearchCaption.height
                    val defaultCaptionMetricsHeightMaxDp = 100f
                    // Example: if 100 dp converts to 200 px and a three-line caption measures 260
                    // px, the container height becomes 200 px.
                    val defaultCaptionMetricsHeightMaxPixels = Utilities.convertDpToPixels(defaultCaptionMetricsHeightMaxDp, this)
                    // The cap only shrinks; a multi-line caption already under the limit keeps its
                    // measured height.
                    if (captionMetricsHeight > defaultCaptionMetricsHeightMaxPixels) {
                        // truncate the caption's container to the maximum height
                        binding.activityCustomListSearchCaptionContainer.layoutParams.height = defaultCaptionMetricsHeightMaxPixels
                    }
                }
            }
        }

        viewManager = LinearLayoutManager(this)
        // apply configures the list view and then returns it for recyclerView.
        recyclerView = binding.activityCustomListSearchList.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            val dividerItemDecoration = DividerItemDecoration(this@CustomListSearchActivity, DividerItemDecoration.VERTICAL)
            val dividerDrawable = ContextCompat.getDrawable(this@CustomListSearchActivity, R.drawable.list_row_divider)
            // getDrawable can return null; the decoration then keeps its default divider.
            if (dividerDrawable != null) {
                dividerItemDecoration.setDrawable(dividerDrawable)
            }
            addItemDecoration(dividerItemDecoration)
        }

        if (intent.hasExtra(CUSTOM_LIST_FORM_FIELD_DATA)) {
            val customListFormFieldData = BaseModel.fromJson(intent.getStringExtra(CUSTOM_LIST_FORM_FIELD_DATA), CustomListFormFieldData::class.java)
            // The filters extra must be present, because a null value fails this non-null cast.
            val filters = intent.getSerializableExtra(FILTERS) as HashMap<Int, String>
            val emptyListView = getEmptyListView(this, recyclerView)
            val loadingProgressIndicator = getLoadingProgressView(this, recyclerView)
            // The empty and loading views are inflated unattached and handed to the adapter, which
            // receives this activity both as context and as click listener.
            viewAdapter = CustomCustomListSearchAdapter(this, customListFormFieldData, filters, viewManager, this, emptyListView, loadingProgressIndicator)
            recyclerView.adapter = viewAdapter

            // The scroll listener comes from the adapter, so scrolling behaviour is driven by the
            // adapter.
            recyclerView.addOnScrollListener((viewAdapter as CustomCustomListSearchAdapter).getOnScrollListener())

            binding.activityCustomListSearchText.addTextChangedListener(this)

            binding.activityCustomListSearchScan.setOnClickListener {
                val intent = Intent(this, ScannerActivity::class.java)
                intent.putExtra("default_single_generic_scan", true)
                // The scan result comes back in onActivityResult under SCAN_RESULT_CODE.
                startActivityForResult(intent, SCAN_RESULT_CODE)
            }

            // The first filter uses empty text and no exact match, so the list starts populated.
            filter()
        }
    }

    /**
     * Get the loading progress indicator view
     *
     * @param context     The context
     * @param parent      The parent view
     */
    private fun getLoadingProgressView(context: Context, parent: ViewGroup): View {
        // Passing parent gives the view layout params without attaching it.
        return LayoutInflater.from(context).inflate(R.layout.custom_list_loading_progress_indicator, parent, false)
    }

    /**
     * Get the empty list view
     *
     * @param context     The context
     * @param parent      The parent view
     */
    private fun getEmptyListView(context: Context, parent: ViewGroup): TextView {
        return LayoutInflater.from(context).inflate(R.layout.custom_list_empty_message, parent, false) as TextView
    }

    /**
     * Send the intent broadcast
     *
     * @param customList The custom list
     * @param row        The data row
     * @param closed     True if the search was closed
     */
    private fun sendBroadcast(customList: CustomList? = null,
                              row: CustomListDataRow? = null,
                              closed: Boolean = false) {
        // Same action the caller's receiver was registered for in showCustomListSearchScreen.
        val intent = Intent(CUSTOM_LIST_BROADCAST)
        if (closed) {
            intent.putExtra(SEARCH_CLOSED, true)
        } else {
            // Serialized with the same Gson that getCustomList and getSelectedRow use to decode.
            intent.putExtra(CUSTOM_LIST, BaseModel.getGson().toJson(customList))
            intent.putExtra(SELECTED_ROW, BaseModel.getGson().toJson(row))
        }

        LocalBroadcastManager.getInstance(this@CustomListSearchActivity).sendBroadcast(intent)
    }

    /**
     * Add a scanned value into the search bar
     *
     * @param scan The scanned value
     */
    private fun injectScannedValue(scan: String) {
        val searchText = binding.activityCustomListSearchText
        // Detaching the watcher keeps setText from running onTextChanged's non-exact filter, so
        // only the exact filter below runs for a scan.
        searchText.removeTextChangedListener(this)
        searchText.setText(scan)
        // Moves the cursor to the end of the injected text.
        searchText.setSelection(searchText.text.length)
        filter(scan, true)
        // Re-attached afterwards so later typing filters again.
        searchText.addTextChangedListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.debug("onActivityResult - requestCode: {} resultCode: {}", requestCode, resultCode)

        // Only a successful scanner result with data is handled; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SCAN_RESULT_CODE && data != null) {
            val result = data.getStringArrayListExtra("scan_data")
            if (result != null) {
                // Full scan contents are logged only on internal builds.
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("onActivityResult - scans: $result")
                } else {
                    Log.debug("onActivityResult - scan")
                }

                // Only the first scanned value is used; an empty list changes nothing.
                if (result.size > 0) {
                    injectScannedValue(result[0])
                }
            }
        }
    }

    /**
     * Perform the filtering
     */
    private fun filter(subString: String = "", exactMatch: Boolean = false) {
        (viewAdapter as CustomCustomListSearchAdapter).filter(subString, exactMatch)
    }

    /**
     * Event triggered when the back button is pressed
     */
    override fun onBackPressed() {
        // The close broadcast and adapter cancel run after the superclass handles back.
        super.onBackPressed()
        sendBroadcast(closed = true)
        (viewAdapter as CustomCustomListSearchAdapter).cancel()
    }

    /**
     * Event triggered when the user selects an item
     *
     * @param customList  The custom list
     * @param selectedRow The data row
     */
    override fun onClick(customList: CustomList, selectedRow: CustomListDataRow) {
        // The selection is broadcast before finishing, and this path sends no close broadcast.
        sendBroadcast(customList, selectedRow)
        finish()
    }

    /**
     * Handle the select option menu
     *
     * @param item The selected menu item
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up is routed through onBackPressed so it also sends the close broadcast.
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun afterTextChanged(s: Editable) {
        // Not applicable
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Not applicable
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every edit re-filters with a non-exact match on the full current text.
        filter(s.toString())
    }

    /**
     * Cancel the adapter's work on pause
     */
    override fun onPause() {
        // Pausing stops adapter work; leaving by back therefore reaches cancel both here and in
        // onBackPressed.
        super.onPause()
        (viewAdapter as CustomCustomListSearchAdapter).cancel()
    }
}
