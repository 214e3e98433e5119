package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.CustomList
import com.sollaren.customappbuilder.models.CustomListData
import com.sollaren.customappbuilder.models.CustomListDataRow
import com.sollaren.customappbuilder.models.CustomListFormFieldData
import com.sollaren.customappbuilder.models.CustomListRequest
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Adapter to populate a query-by-search (QBS) RecyclerView from a constructed custom list query.
 *
 * @param context                 Context.
 * @param customListFormFieldData Custom list related parameters.
 * @param filters                 Caller list of filters.
 * @param layoutManager           For scroll position functions.
 * @param listener                Interface for callbacks.
 * @param emptyView               For QBS list empty functions.
 * @param loadingProgressView     For QBS list loading progress functions.
 */
class CustomCustomListSearchAdapter(private val context: Context,
                                    private val customListFormFieldData: CustomListFormFieldData,
                                    private val filters: HashMap<Int, String>,
                                    private val layoutManager: LinearLayoutManager,
                                    private val listener: ClickListener,
                                    private val emptyView: TextView,
                                    private val loadingProgressView: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {

        private val Log: Logger = LoggerFactory.getLogger(CustomCustomListSearchAdapter::class.java)

        private const val PAGE_SIZE = 20

        private const val FIRST_PAGE_INDEX = 0

        private const val FILTER_DELAY_MS = 2000L

        private const val LIST_SCROLL_LOAD_THRESHOLD = 5

        private const val CUSTOM_LIST_REQUEST = "custom_list_request"

        private const val VIEW_TYPE_EMPTY = 100
        private const val VIEW_TYPE_LOADING = 101
        private const val VIEW_TYPE_DATA = 102

    }

    enum class ListState { EMPTY, LOADING, NORMAL }

    enum class FilterDelayState { IDLE, START, IN_PROGRESS }

    /** Callback for QBS selected row. */
    interface ClickListener {
        /**
         * Return result from QBS selected row.
         *
         * @param customList  Custom list definition.
         * @param dataRow     Custom list selected row.
         */
        fun onClick(customList: CustomList, dataRow: CustomListDataRow)
    }

    /** ViewHolder for QBS list rows. */
    inner class ItemHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val searchText: TextView = view.findViewById(R.id.listRowCustomListSearchText)
        val searchId: TextView = view.findViewById(R.id.listRowCustomListSearchId)

        /**
         * Initialize view click listener.
         */
        init {
            this.view.setOnClickListener(this)
        }

        /**
         * Handle QBS selected row.
         *
         * @param view  Use the selected QBS row view.
         */
        override fun onClick(view: View) {
            val dataRow = view.tag as CustomListDataRow

            listener.onClick(customList, dataRow)

            // Send custom list selection analytics.

            val searchLength = if (!scannerUsed && lastSearchValue.isNotEmpty()) { lastSearchValue.length } else { 0 }

            // pageIndex here is the number of non-empty pages loaded so far, not the page of the
            // tapped row.
            Analytics.customListSelection(pageIndex, scannerUsed, searchLength > 0, searchLength)

            // Cancel pending request(s).

            cancel()
        }
    }

    /** Custom ViewHolder for the "empty list" and "loading..." QBS list views. */
    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view) { }

    /** Custom scroll listener for QBS list pagination. */
    inner class OnScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Request next page of data as the user scrolls.
         *
         * @param recyclerView  Use the RecyclerView.
         * @param dx            Use the horizontal scroll amount.
         * @param dy            Use the vertical scroll amount.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Downward scrolls only, and at most one page request at a time. allowPageLoading
            // becomes true again only when a non-empty page arrives.
            if (allowPageLoading && !apiRequestInProgress && dy > 0)
            {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Loads when the last visible row is within 5 of the end. Example: 8 visible rows,
                // first visible 10, 20 items: 18 >= 15, so the next page loads.
                val scrollThresholdReached = (visibleItemCount + pastVisibleItems) >= (totalItemCount - LIST_SCROLL_LOAD_THRESHOLD)

                if (scrollThresholdReached)
                {
                    Log.debug("onScrolled(): Scrolling threshold reached - loading next page")

                    if (checkNetworkAvailable()) {
                        // Posted to the handler, so a page load that has not started yet is
                        // dropped by cancel() along with pending delays.
                        handler.post { requestDataFromApi(showLoading = false) }
                        allowPageLoading = false
                    } else {
                        Log.debug("onScrolled(): Network not available")
                    }
                }
            }
        }

        /**
         * Not used.
         *
         * @param recyclerView  Use the RecyclerView.
         * @param newState      Use the new scroll state.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int)
        {
            // Ignore
        }
    }

    private val idLabel = context.getString(R.string.id_label)
    /**
     * Built once, on first use. Its filter is created from the filters present at that moment.
     * pageIndex and the search value are overwritten on each request, and columnIndex fills
     * exactly one of the two slots, depending on distinct.
     */
    private val customListRequest by lazy { CustomListRequest(pageIndex, PAGE_SIZE, if (!customListFormFieldData.distinct) customListFormFieldData.columnIndex else null, if (customListFormFieldData.distinct) customListFormFieldData.columnIndex else null, CustomListRequest.createFilter(customListFormFieldData.filter, filters)) }
    /**
     * Evaluated once, on the first filter() call. When true, every search shows "no results" and
     * never makes a request.
     */
    private val nullFilterSuppressResults by lazy { customListFormFieldData.validateFilterMode(filters).not() } // validateFilterMode() success means results are not suppressed

    private lateinit var customList: CustomList
    private var data: MutableList<CustomListDataRow> = mutableListOf()
    private var pageIndex = FIRST_PAGE_INDEX
    private var pastVisibleItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var apiRequestInProgress = false
    private var lastSearchValue: String = ""
    private var savedSearchValue: String? = null
    private var allowPageLoading = true
    private var scannerUsed = false
    /**
     * The no-argument constructor binds this handler to the looper of the thread that creates the
     * adapter. Delayed filters and posted page loads run on that thread.
     */
    private val handler: Handler = Handler()
    /**
     * Starting in START means the first non-forced, typed filter begins a delay instead of running
     * at once.
     */
    private var filterDelayState: FilterDelayState = FilterDelayState.START
    private var listState: ListState = ListState.EMPTY

    // Forces the first filter() invocation to always run (e.g, opening multiple custom list dialogs at once)

    private var forceFilter = true

    /**
     * Create a ViewHolder for a populated or empty QBS list.
     *
     * @param parent    Use the RecyclerView.
     * @param viewType  Queried to use the correct process.
     * 
     * @return View in the form of a ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_EMPTY) {
            // The same view instance is returned each time. That works because the EMPTY and
            // LOADING states have exactly one item.
            SimpleViewHolder(emptyView)
        } else if (viewType == VIEW_TYPE_LOADING) {
            SimpleViewHolder(loadingProgressView)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_row_custom_list_search, parent, false)
            ItemHolder(view as LinearLayout)
        }
    }

    /**
     * Get the QBS list check based on state.
     *
     * @param position  Not used.
     *
     * @return Check for either the "empty list" or "loading..." state.
     */
    override fun getItemViewType(position: Int): Int = when (listState) {
        // Position is ignored: in these states the whole list is a single placeholder row.
        ListState.EMPTY -> VIEW_TYPE_EMPTY
        ListState.LOADING -> VIEW_TYPE_LOADING
        else -> VIEW_TYPE_DATA
    }

    /**
     * Get the number of QBS list rows.
     *
     * @return Number of rows.
     */
    override fun getItemCount() = when (listState) {
        ListState.EMPTY, ListState.LOADING -> 1
        else -> data.size
    }

    /**
     * Bind a QBS row into the ItemHolder.
     *
     * @param holder    Use the ViewHolder.
     * @param position  Position in the QBS list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val dataRow = data[position]
            val rowValue = dataRow.getValueByIndex(customListFormFieldData.columnIndex)

            rowValue?.let { dataValue ->
                holder.searchText.text = dataValue.value

                val uniqueColumnIndex = customList.definition.uniqueColumnIndex

                // If the filter column index and the unique column index are the same, the unique column is suppressed in the visible row data
                if (dataValue.columnIndex != uniqueColumnIndex && !customListFormFieldData.distinct) {
                    val idValue = dataRow.getValueByIndex(uniqueColumnIndex)

                    idValue?.let {
                        if (idValue.value != null) {
                            holder.searchId.text = "$idLabel ${idValue.value}"
                        } else if (idValue.values != null) {
                            // A multi-value ID is shown as a comma-separated list.
                            holder.searchId.text = "$idLabel ${idValue.values?.joinToString(", ")}"
                        } else {
                            // This is an error - most likely a custom list design issue
                            holder.searchId.text = idLabel
                        }
                    } ?: run { holder.searchId.text = idLabel }

                    holder.searchId.visibility = View.VISIBLE
                }
            } ?: run { holder.searchText.text = "" } // This is an error - most likely a custom list design issue

            // onClick reads the row back from this tag.
            holder.view.tag = dataRow
        }
    }

    /**
     * Set the new QBS list state and refresh the list.
     *
     * @param listState New list state.
     */
    fun setListState(listState: ListState) {
        this.listState = listState
        notifyDataSetChanged()
    }

    /**
     * Custom scroll listener for QBS list pagination.
     *
     * @return Listener.
     */
    fun getOnScrollListener() = OnScrollListener()

    /**
     * Cancel all pending requests.
     */
    fun cancel() {
        Log.debug("cancel(): Enter")

        // Cancel pending request(s)

        handler.removeCallbacksAndMessages(null)
        // Requests share the CUSTOM_LIST_REQUEST tag, so this cancels both definition and data
        // requests.
        TransportManager.getInstance().cancelRequest(CUSTOM_LIST_REQUEST)

        // Reset state

        filterDelayState = FilterDelayState.START
        apiRequestInProgress = false
        savedSearchValue = null
    }

    /**
     * Check for a network connection.
     */
    private fun checkNetworkAvailable(): Boolean {
        val networkAvailable = NetworkMonitor.getInstance().isNetworkDataAvailable()

        if (!networkAvailable) {
            // Has a side effect: it shows the no-network message whenever it returns false.
            Utilities.showMessage(context, context.getString(R.string.custom_list_no_network))
        }

        return networkAvailable
    }

    /**
     * Clear all list data - i.e, "pageIndex = FIRST_PAGE_INDEX; data.clear(); setListState(ListState.EMPTY); emptyView.setText(...)".
     */
    private fun clearListData() {
        data.clear()
        pageIndex = FIRST_PAGE_INDEX
        // Paging is enabled again for the new search.
        allowPageLoading = true
        emptyView.setText(context.getString(R.string.enter_search_text))
        setListState(ListState.EMPTY)
    }

    /**
     * Request a page of custom list data.
     *
     * @param searchValue   Use the current search text.
     * @param showLoading   Show the loading progress (if true) or don't show (if false).
     */
    private fun requestDataFromApi(searchValue: String = lastSearchValue, showLoading: Boolean = true)
    {
        Log.debug("requestDataFromApi(): searchValue={}, searchColumnIndex={}, pageIndex={}, pageSize={}", if (BuildConfigUtils.isCabInternal()) searchValue else "***", customListFormFieldData.columnIndex, pageIndex, PAGE_SIZE)

        if (showLoading) {
            setListState(ListState.LOADING)
        }

        customListRequest.pageIndex = pageIndex
        // Searching uses the form field's column, the same one used for display and row filtering.
        customListRequest.setSearchValue(customListFormFieldData.columnIndex, searchValue)

        // While this is true, scroll paging stops and typed filters are saved instead of run.
        apiRequestInProgress = true

        // The definition is fetched once, on the first request; its listener then makes the data
        // request. If the engine version is unsupported, customList stays uninitialized, so the
        // next request tries the definition again.
        if (!::customList.isInitialized) {
            TransportManager.getInstance().cabApiClient.getCustomList(customListFormFieldData.companyModuleId, CUSTOM_LIST_REQUEST, definitionRequestListener)
        } else {
            TransportManager.getInstance().cabApiClient.getCustomListData(CUSTOM_LIST_REQUEST, customListFormFieldData.companyModuleId, customListFormFieldData.distinct, customListRequest, dataRequestListener)
        }
    }

    /**
     * Request custom list definition response handler.
     */
    private val definitionRequestListener = object : RequestListener {
        override fun onRequestProgress(message: String) {}

        override fun onRequestSuccess(response: Any) {
            Log.debug("onRequestSuccess(): Received custom list definition")

            val newCustomList = response as CustomList

            if (!newCustomList.isEngineVersionSupported()) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_engine_error))
                Log.error("onRequestSuccess(): Custom list engine version not supported, ID={}, {}", customListFormFieldData.companyModuleId, newCustomList.getEngineVersionsStr())

                apiRequestInProgress = false
                filterDelayState = FilterDelayState.START
                setListState(ListState.NORMAL)
            } else {
                customList = newCustomList
                // Uses the default arguments, so this searches with lastSearchValue, which
                // filter() has already assigned, and shows the loading view.
                requestDataFromApi()
            }
        }

        override fun onRequestError(e: TransportError?) {
            e?.let {
                if (e.isCustomListDefinitionNotExistError()) {
                    Utilities.showMessage(context, context.getString(R.string.custom_list_not_found)) // Client defined list may have been deleted; otherwise, an API or Core server configuration error has occurred
                    Analytics.customListError(true)
                } else if (e.isUnauthroizedOrForbiddenOrGone()) {
                    Utilities.showMessage(context, e.toString())
                    DataAccess.getInstance().saveLoginError(e)
                } else {
                    Utilities.showMessage(MainApp.getAppContext(), e.toString())
                }
            }

            apiRequestInProgress = false
            setListState(ListState.NORMAL)

            // Run a saved filter

            if (savedSearchValue != null) {
                val localSavedSearchValue = savedSearchValue!!
                savedSearchValue = null
                filter(localSavedSearchValue)
            }

            filterDelayState = FilterDelayState.START
        }
    }

    /**
     * Custom list data request response handler.
     */
    private val dataRequestListener = object : RequestListener {
        override fun onRequestProgress(message: String) {}

        override fun onRequestSuccess(response: Any)
        {
            // Locks the same adapter monitor as @Synchronized filter(), so a response is not
            // handled in the middle of a filter run. The nested filter() call re-enters the lock
            // the thread already holds.
            synchronized(this@CustomCustomListSearchAdapter)
            {
                val customListData = response as CustomListData

                Log.debug("onRequestSuccess(): Received rows={}", customListData.data.size)

                // On a version mismatch no rows are added. The list then shows whatever data
                // already holds, or "no results".
                if (customListData.version != customList.version) {
                    Utilities.showMessage(context, context.getString(R.string.custom_list_version_error))
                    Log.error("onRequestSuccess(): Definition version {} != data version {}", customList.version, customListData.version)

                    apiRequestInProgress = false
                    savedSearchValue = null
                    filterDelayState = FilterDelayState.START
                } else {
                    if (customListData.data.isNotEmpty()) {
                        // Rows are dropped after paging, so a page can add fewer than PAGE_SIZE
                        // rows, or none, yet pageIndex still advances.
                        data.addAll(customListData.data.filter { dataRow -> dataRow.getValueByIndex(customListFormFieldData.columnIndex) != null }) // Rows without a search column value are skipped
                        pageIndex++
                        allowPageLoading = true
                        notifyDataSetChanged()
                    } else {
                        // allowPageLoading stays false from onScrolled, so an empty page ends
                        // paging until clearListData() enables it again.
                        Log.debug("onRequestSuccess(): No more page requests allowed")
                    }

                    Log.debug("onRequestSuccess(): Total rows={}", data.size)

                    // Cleared before the saved value is replayed. Otherwise the replayed filter()
                    // would see a request in progress and save the value again instead of running
                    // it.
                    apiRequestInProgress = false

                    // Run a saved filter

                    if (savedSearchValue != null) {
                        Log.debug("onRequestSuccess(): Saved search value={}", if (BuildConfigUtils.isCabInternal()) savedSearchValue else "***")

                        val localSavedSearchValue = savedSearchValue!!

                        savedSearchValue = null
                        filter(localSavedSearchValue)
                    }

                    // Save foreground state

                    filterDelayState = FilterDelayState.START
                }

                // Finalize list state: data loaded, or empty/no results

                if (data.size == 0) {
                    emptyView.text = context.getString(R.string.list_no_results_found)
                    setListState(ListState.EMPTY)
                } else {
                    setListState(ListState.NORMAL)
                }
            }
        }

        override fun onRequestError(e: TransportError?) {
            e?.let {
                if (e.isCustomListDefinitionNotExistError()) {
                    Utilities.showMessage(context, context.getString(R.string.custom_list_not_found)) // Client defined list may have been deleted; otherwise, an API or Core server configuration error has occurred
                    Analytics.customListError(true)
                } else if (e.isCustomListFilterNotTextError()) {
                    Utilities.showMessage(context, context.getString(R.string.custom_list_filter_error)) // Cause: Custom list filter column is non-text type; i.e, the filter column can not be searched
                } else if (e.isInvalidPageIndexError()) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, e.code)) // Cause: Custom list query pageIndex parameter (or parameters) are out of range
                } else if (e.isInvalidPageSizeError()) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, e.code)) // Cause: Custom list query page size parameter (or parameters) are out of range
                } else if (e.isCustomListRequestBodyNotExistError()) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, e.code)) // Cause: Custom list request body missing
                } else if (e.isCustomListInvalidFilterCondition()) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, e.code)) // Cause: Custom list request filter value is either missing or invalid
                } else if (e.isUnauthroizedOrForbiddenOrGone()) {
                    Utilities.showMessage(context, e.toString())
                    DataAccess.getInstance().saveLoginError(e)
                } else {
                    Utilities.showMessage(MainApp.getAppContext(), e.toString())
                }
            }

            apiRequestInProgress = false
            setListState(ListState.NORMAL)

            // Run a saved filter

            if (savedSearchValue != null) {
                val localSavedSearchValue = savedSearchValue!!
                savedSearchValue = null
                filter(localSavedSearchValue)
            }

            filterDelayState = FilterDelayState.START
        }
    }

    /**
     * Run a search: clear the list and request data for the search value, or save the search
     * value while a filter delay or request is pending.
     *
     * @param searchValue   Use the current search text.
     * @param scannerUsed   True if a scanner was used, or false if not.
     */
    @Synchronized
    fun filter(searchValue: String = "", scannerUsed: Boolean = false) {
        Log.debug("filter(): searchValue={}, scannerUsed={}, forceFilter={}, filterDelayState={}, apiRequestInProgress={}", if (BuildConfigUtils.isCabInternal()) searchValue else "***", scannerUsed, forceFilter, filterDelayState.name, apiRequestInProgress)

        if (nullFilterSuppressResults) {
            Log.debug("filter(): Suppressed due to null filter mode")
            emptyView.text = context.getString(R.string.list_no_results_found)
            setListState(ListState.EMPTY)
        } else {
            // Save scanner state

            this.scannerUsed = scannerUsed

            // Check delay state

            if (!scannerUsed && !forceFilter && (filterDelayState == FilterDelayState.START || filterDelayState == FilterDelayState.IN_PROGRESS || apiRequestInProgress)) {
                Log.debug("filter(): Saving search value")

                savedSearchValue = searchValue

                if (filterDelayState == FilterDelayState.START) {
                    startFilterDelay()
                }
            } else {
                Log.debug("filter(): Running filter")

                if (checkNetworkAvailable()) {
                    // clearListData() resets pageIndex to the first page before the request reads
                    // it.
                    clearListData()
                    notifyDataSetChanged() // Make sure RecyclerView displays empty view state
                    requestDataFromApi(searchValue)

                    // Assigned after the request call, which is passed searchValue explicitly.
                    // Later calls that use the default, scroll paging and the request made after
                    // the definition arrives, read this field.
                    lastSearchValue = searchValue

                    forceFilter = false
                } else {
                    Log.debug("filter(): Network not available")
                }
            }
        }
    }

    /**
     * Start the filter delay.
     */
    private fun startFilterDelay() {
        Log.debug("startFilterDelay: Starting delay, savedSearchValue={}", if (BuildConfigUtils.isCabInternal()) savedSearchValue else "***")

        filterDelayState = FilterDelayState.IN_PROGRESS

        handler.postDelayed({
            Log.debug("startFilterDelay: Delay complete, savedSearchValue={}", if (BuildConfigUtils.isCabInternal()) savedSearchValue else "***")

            // At this point a replayed filter() runs at once, unless a request is still running.
            // In that case the value is saved again and replayed when the response arrives.
            filterDelayState = FilterDelayState.IDLE

            // Run a saved filter

            if (savedSearchValue != null) {
                // Copied and cleared before filter(), which may assign savedSearchValue again.
                val localSavedSearchValue = savedSearchValue!!
                savedSearchValue = null
                filter(localSavedSearchValue)
            }
        }, FILTER_DELAY_MS)
    }
}
