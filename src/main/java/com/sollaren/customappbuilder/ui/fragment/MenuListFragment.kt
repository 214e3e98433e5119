/*
 * Shows the module menu as a RecyclerView list whose rows and badge counts come from the inherited
 * moduleMenuViewModel. The view binding lives from onCreateView until onDestroyView. onViewCreated
 * wires the adapter, the decorations and two coroutines that collect filtered items and badge
 * updates while the view is at least STARTED. A row click goes to fragmentInterface, flags the
 * search for clearing if the search view is expanded, and logs analytics for positive search
 * positions.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.binding.FragmentMenuListBinding

import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.ui.adapter.CustomMenuListAdapter
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MenuListFragment : BaseMenuFragment() {

    internal lateinit var adapter: CustomMenuListAdapter
    /**
     * Nullable so the binding can be released with the view while the fragment instance lives on.
     */
    private var _binding:FragmentMenuListBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView clears the backing field.
     */
    private val binding:FragmentMenuListBinding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _binding = FragmentMenuListBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Must run before the field is nulled, because the binding getter throws once the next
        // line has run.
        binding.listView.adapter = null
        this._binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        this._binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(requireContext())
        binding.listView.layoutManager = layoutManager
        binding.listView.setHasFixedSize(true)
        val emptyListView = getEmptyListView(requireContext(), binding.listView)
        emptyListView.text = ""

        adapter = CustomMenuListAdapter(Utilities.isTablet(), {
            fragmentInterface.onModuleClicked(it)
            // True only when searchView is non-null and expanded; a null view or null isIconified
            // yields null, which is not true.
            if (searchView?.isIconified?.not() == true) {
                needSearchClear = true
            }

            // Only positive positions are logged: a position of 3 is reported with the search
            // term, while 0 is not.
            if (moduleMenuViewModel.searchSelectionPosition() > 0) {
                Analytics.moduleMenuSearchSelection(moduleMenuViewModel.searchSelectionPosition(),
                    moduleMenuViewModel.searchTerm())
            }
        }, emptyListView)
        binding.listView.adapter = adapter

        //Decorate the list
        if (Utilities.isTablet()) {
            binding.listView.addItemDecoration(SimpleItemDecoration(requireContext(), 15F))
        } else {
            val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider)
                ?.let(divider::setDrawable)
            binding.listView.addItemDecoration(divider)
        }

        binding.infoButton.setOnClickListener { showInfoDialog() }

        lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns, so
            // the adapter is only updated while the view is visible.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                moduleMenuViewModel.filteredMenuItems().collect {
                    adapter.updateModuleMenuItems(it)
                    emptyListView.text = getString(R.string.no_results)
                }
            }
        }

        // With a non-empty search, the current menuItems are pushed at once rather than waiting
        // for the flow to emit.
        if (!moduleMenuViewModel.isSearchEmpty()) {
            adapter.updateModuleMenuItems(moduleMenuViewModel.menuItems())
            emptyListView.text = getString(R.string.no_results)
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                moduleMenuViewModel.badgeUpdates().collect(adapter::updateBadgeCount)
            }
        }

        // Runs on each onViewCreated, so every recreated view registers the receiver again.
        registerBadgeUpdateBroadcastReceiver(requireContext())
    }

    private fun getEmptyListView(context: Context, parentView: ViewGroup): TextView =
        LayoutInflater.from(context)
            .inflate(R.layout.no_results_message, parentView, false) as TextView

    /**
     * Converts the dp spacing to pixels once, at construction; the tablet list uses 15 instead of
     * the default 10.
     */
    class SimpleItemDecoration(
        context: Context,
        space: Float = 10F
    ) : RecyclerView.ItemDecoration() {

        private val space = Utilities.convertDpToPixels(space, context)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {

            // With a converted spacing s, there is s above row 0 and s below every row.
            outRect.bottom = space
            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = space
            }
        }
    }


    companion object {
        /**
         * Static fragment tag.
         */
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.MenuListFragment"
    }
}
