/*
 * Shows module menu items as pages of a ViewPager, where each page is a GridView holding the items
 * whose position falls in that page's range, with a dot strip under the pager marking the current
 * page. onViewCreated creates the adapter and wires the pager. It then calls buildModulePager once
 * directly if the view model is not loading, and again on every emission of the items flow while
 * the view is started. A second flow passes badge counts to the adapter. The shared pageNumber is
 * set by buildModulePager and is read by updateGridIndex callers as the highest page index.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager.widget.ViewPager
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.models.ModuleMenuItem
import com.sollaren.customappbuilder.ui.adapter.CustomMenuGridAdapter
import com.sollaren.customappbuilder.ui.view.GridView
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R
import app.ui.binding.FragmentMenuPagerBinding
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MenuGridFragment : BaseMenuFragment(), ViewPager.OnPageChangeListener {

    private var _binding: FragmentMenuPagerBinding? = null

    lateinit var pagerAdapter: CustomMenuGridAdapter
    private lateinit var gridViews: MutableList<GridView>
    private var pageNumber: Int = 0

    /**
     * The clicked view's tag must be a ModuleMenuItem, or the cast throws. The click sets
     * needSearchClear only when the search view is expanded. It logs search analytics only when
     * the current search has results.
     */
    private val onClickListener = View.OnClickListener { view ->
        val clickedItem = view?.tag as ModuleMenuItem
        fragmentInterface.onModuleClicked(clickedItem)
        searchView?.let { sv ->
            if (sv.isIconified.not()) {
                needSearchClear = true
            }
        }
        if (moduleMenuViewModel.getSearchResultCount() > 0) {
            Analytics.moduleMenuSearchSelection(
                moduleMenuViewModel.getSearchResultCount(),
                moduleMenuViewModel.getSearchQuery(),
            )
        }
    }

    /**
     * Throws if used outside onCreateView to onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Rebuilds every page from scratch. gridViews must already exist, which onViewCreated ensures
     * before any call. An empty list hands the adapter no pages but still sets the no-results
     * text.
     */
    fun buildModulePager(moduleMenuItemList: List<ModuleMenuItem>, emptyText: TextView) {
        gridViews.clear()
        if (moduleMenuItemList.isNotEmpty()) {
            var isPopulated: Boolean
            var itemsPerPage: Int
            var itemsPerScreen: Int? = null
            // Portrait or tablet uses 9 items per page, and landscape phone uses 8.
            val isTablet: Boolean = Utilities.isTablet()
            isPopulated = true
            if (resources.configuration.orientation != ORIENTATION_PORTRAIT) {
                isPopulated = false
            }
            val allItemMap: MutableMap<Int, MutableList<ModuleMenuItem>?> = mutableMapOf()
            pageNumber = 0
            for (moduleMenuItem in moduleMenuItemList) {
                if (isPopulated || isTablet) {
                    itemsPerScreen = 9
                } else itemsPerScreen = 8
                itemsPerPage = moduleMenuItem!!.position
                // The page is the item's position divided by the page size. For example, position
                // 17 goes to page 1 at 9 per page (17/9) and to page 2 at 8 per page (17/8).
                // Because this runs for each item, pageNumber ends as the page of the last item in
                // list order.
                pageNumber = itemsPerPage / itemsPerScreen!!
                when (allItemMap.containsKey(pageNumber)) {
                    true -> allItemMap[pageNumber]?.add(moduleMenuItem)
                    false -> allItemMap[pageNumber] = arrayListOf(moduleMenuItem)
                }
            }
            // Only pages from 0 up to pageNumber are built, and page indexes with no items are
            // skipped.
            for (i in 0..pageNumber) {
                allItemMap[i]?.let {
                    gridViews.add(GridView(requireContext(), it, i, onClickListener))
                }
            }
        }
        pagerAdapter.updateGridViews(gridViews)
        binding.gridPager.adapter = pagerAdapter
        updateGridIndex(0, pageNumber)
        emptyText.text = getString(R.string.no_results)
    }

    /**
     * Writes screens + 1 symbols, with the filled one at scrolledTo. For example, scrolledTo 1 and
     * screens 2 give ○●○.
     */
    private fun updateGridIndex(scrolledTo: Int, screens: Int) {
        binding.gridIndex.text = StringBuilder()
            .apply {
                for (i in 0..screens) {
                    if (i == scrolledTo)
                        append("●")
                    else append("○")
                }
            }.toString()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _binding = FragmentMenuPagerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter while the binding is still valid, before it is cleared.
        binding.gridPager.adapter = null
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.infoButton.setOnClickListener { showInfoDialog() }

        val emptyText = getEmptyListView(requireContext())
        emptyText.text = ""
        // emptyText starts blank so no message shows before the first build sets the no-results
        // text.
        pagerAdapter = CustomMenuGridAdapter(emptyText)
        with(binding.gridPager) {
            adapter = pagerAdapter
            // Leaves this fragment as the pager's only page-change listener.
            clearOnPageChangeListeners()
            addOnPageChangeListener(this@MenuGridFragment)
        }

        val scale = requireActivity().resources.displayMetrics.density
        val textSize = requireActivity().resources.getDimension(R.dimen.medium_text_size)
        binding.gridIndex.apply {
            // getDimension returns pixels, so dividing by density gives dp for COMPLEX_UNIT_DIP.
            // For example, 24px at density 2 becomes 12dp, which renders back at 24px.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize / scale)
            setTextColor(requireContext().resources.getColor(R.color.black_40, null))
        }
        // Shows a single filled dot until data arrives.
        updateGridIndex(0, 0)

        // Must be assigned before the direct build and the flow collectors below touch it.
        gridViews = mutableListOf()

        lifecycleScope.launch {
            // Collection is stopped whenever the view drops below STARTED and restarted when it
            // returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                moduleMenuViewModel.getModuleMenuItemsFlow().collect {
                    buildModulePager(it, emptyText)
                }
            }
        }

        // Builds at once from the already loaded items; while loading, only the flow supplies
        // them.
        if (moduleMenuViewModel.isLoading().not()) {
            buildModulePager(moduleMenuViewModel.getModuleMenuItems(), emptyText)
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                moduleMenuViewModel.getBadgeUpdateFlow().collect {
                    pagerAdapter.updateBadgeCount(it)
                }
            }
        }

        registerBadgeUpdateBroadcastReceiver(requireContext())
    }

    private fun getEmptyListView(context: Context): TextView =
        LayoutInflater.from(context)
            .inflate(R.layout.no_results_message, null, false) as TextView

    override fun onPageScrollStateChanged(state: Int) {
        // do nothing
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // do nothing
    }

    override fun onPageSelected(position: Int) {
        // pageNumber is the index of the last dot, so the strip length stays fixed while the
        // highlight moves.
        updateGridIndex(position, pageNumber)
    }

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.MenuGridFragment"
    }
}
