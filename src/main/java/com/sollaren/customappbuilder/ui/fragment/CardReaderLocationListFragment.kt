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
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.ui.adapter.CardReaderLocationAdapter
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderLocation
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderLocationListFragmentViewModel
import com.sollaren.customappbuilder.ui.viewmodel.CardReaderLocationListViewModelFactory
import com.att.workforcemanager.sec.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

/**
 * The fragment to display the list of available card-reader locations.
 */
class CardReaderLocationListFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener {
    private lateinit var viewModel: CardReaderLocationListFragmentViewModel

    private fun createViewModel(): CardReaderLocationListFragmentViewModel {
        // The application context is passed so the ViewModel, which can outlive this fragment,
        // keeps no reference to the activity.
        val context = requireContext().applicationContext
        val factory = CardReaderLocationListViewModelFactory(context)
        val provider = ViewModelProvider(this, factory)
        return provider.get(CardReaderLocationListFragmentViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created in onCreate rather than onViewCreated, so the list loads once per fragment
        // instance, not again each time the view is rebuilt on return from the back stack.
        viewModel = createViewModel()
        viewModel.refresh()

        // Without this the home button never reaches onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    /**
     * Callback for the cancel button on the bottom navigation bar.
     * <p>Pops the back stack back to the collect-payment fragment.</p>
     *
     * {@inheritDoc}
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.card_reader_location_list_cancel_menu_item -> {
                // Keeps the collect-payment fragment on top and sets no result, so no location is
                // selected.
                findNavController().popBackStack(R.id.collect_payment_fragment, false)
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Callback for when the user taps the top-bar home button (up/back button).
     *
     * {@inheritDoc}
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            findNavController().popBackStack(R.id.collect_payment_fragment, false)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // parseColor throws IllegalArgumentException if the accent color string cannot be parsed.
        view.findViewById<FrameLayout>(R.id.card_reader_location_list_divider1).setBackgroundColor(
                Color.parseColor(DataAccess.getInstance().accentColor))

        val locationList = view.findViewById<RecyclerView>(R.id.card_reader_location_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // This allows it because the list's own size does not change with its contents.
            setHasFixedSize(true)
        }

        val emptyListView = getEmptyListView(requireContext(), locationList)
        val listAdapter = CardReaderLocationAdapter({ cardReaderLocation: CardReaderLocation ->
            setFragmentResult(FRAGMENT_RESULTS, bundleOf(CARD_READER_LOCATION_ID to cardReaderLocation.id))
            // Returns to the previous entry, unlike cancel, which pops straight to the
            // collect-payment fragment.
            findNavController().popBackStack()
        }, emptyListView)
        locationList.adapter = listAdapter

        val swipeContainer =
            view.findViewById<SwipeRefreshLayout>(R.id.card_reader_location_list_swipe_container)
                .apply {
                    setOnRefreshListener {
                        viewModel.refresh()
                    }

                    setColorSchemeResources(
                        R.color.android_blue,
                        R.color.android_green,
                        R.color.red
                    )
                }

        // Bound to the view lifecycle so the observer is dropped when the view is destroyed and a
        // rebuilt view never gets a second one. Any emission stops the pull-to-refresh spinner.
        this.viewModel.locations().observe(this.viewLifecycleOwner, {
            listAdapter.updateLocations(it)
            swipeContainer.isRefreshing = false
        })

        // If the layout has no bottom bar, cancel is simply unavailable.
        view.findViewById<BottomNavigationView>(R.id.card_reader_location_list_bottom_nav_bar)
            ?.setOnItemSelectedListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_card_reader_location_list, container, false)
    }

    /**
     * Create and return the view to use when the recycler view’s adapter’s item-list is empty.
     *
     * @param context
     * The context to use to inflate the view.
     * @param parentView
     * The parent view used for the layout parameters of the returned view; the view is not attached to it.
     * @return The view used to render an empty list.
     */
    private fun getEmptyListView(context: Context, parentView: ViewGroup) =
        LayoutInflater.from(context).inflate(R.layout.card_reader_location_list_empty_message,
                                             parentView,
                                             false) as TextView

    companion object {
        /**
         * The key in the result bundle that stores the ID of the selected card reader location.
         */
        const val CARD_READER_LOCATION_ID: String = "card_reader_location_id"

        /**
         * The fragment-result key under which the selected card reader location is passed back.
         */
        const val FRAGMENT_RESULTS: String = "card_reader_location_list_fragment_results"
    }
}
