/*
 * Builds one page of a module menu as a grid of icon cells and fills it with menu items. The
 * secondary constructor checks for phone or tablet and for portrait or landscape, builds empty
 * rows of cells with createGrid or createTabletGrid, then calls fillGrid to put each item in the
 * cell for its position on this page. The cell views are kept in parallel lists indexed by grid
 * position, so icons[k], titles[k] and, on tablets, descriptions[k] and containers[k] all belong
 * to the same cell. Each icon's tag holds its ModuleMenuItem, and updateBadgeCount later searches
 * those tags to refresh one badge.
 */
package com.sollaren.customappbuilder.ui.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.ModuleMenuItem
import com.sollaren.customappbuilder.models.ModuleType
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt generates Hilt_GridView, which injects dataAccess; the tablet layout reads its accent color
 * from it.
 */
@AndroidEntryPoint(LinearLayout::class)
class GridView(context: Context) : Hilt_GridView(context) {

    /**
     * Read only by createTabletGrid, which parses its accent color.
     */
    @Inject
    lateinit var dataAccess: IDataAccess
    /**
     * Filled only by createTabletGrid, one container per cell in row-major order, so it must be
     * read only when the tablet grid was built.
     */
    private lateinit var containers: MutableList<LinearLayout>
    /**
     * Created in the secondary constructor before the grid is built; the list index equals the
     * cell's grid position.
     */
    private lateinit var icons: MutableList<BadgableImageView>
    /**
     * Parallel to icons: titles[k] is the title under icons[k].
     */
    private lateinit var titles: MutableList<TextView>
    /**
     * Created and filled only by createTabletGrid, parallel to icons.
     */
    private lateinit var descriptions: MutableList<TextView>

    /**
     * Builds the phone grid: 3 rows by 3 columns in portrait (9 cells) or 2 by 4 in landscape (8
     * cells), matching itemsPerPage in fillGrid. Cells are appended to icons and titles in
     * row-major order, so cell (i, j) has index i * colCount + j; for example, row 1, column 2 in
     * landscape is 1 * 4 + 2 = 6. One LayoutParams object of each kind is shared by every cell.
     */
    private fun createGrid(isPortrait: Boolean,
                           badgeColor: Int,
                           badgeOutlineColor: Int,
                           badgeTextColor: Int) {

        // Assemble the LayoutParams for the icons
        val iconParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT)
        // Centers the icon horizontally inside its vertical cell container.
        iconParams.gravity = Gravity.CENTER

        // Assemble the LayoutParams for the titles
        val titleParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT)

        // Small screens get no top margin above the titles
        val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // The mask keeps only the screen-size bits of screenLayout, so the comparison ignores the
        // other flags packed into it.
        val isSmallScreen = screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL

        // Titles sit 20dp below the icon only in portrait on screens larger than small.
        titleParams.topMargin = Utilities.convertDpToPixels(if (isPortrait && !isSmallScreen) 20f else 0f, context)

        // Assemble the LayoutParams for the cell containers
        val cellParams = TableRow.LayoutParams(
            0,
            LayoutParams.MATCH_PARENT,
            1f)

        // Assemble the LayoutParams for the rows
        val rowParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            0,
            1f)

        // Create the table rows and cells
        val rowCount: Int = if (isPortrait) 3 else 2
        val colCount: Int = if (isPortrait) 3 else 4

        // Horizontal padding inside each cell is 10dp in portrait and none in landscape.
        val pixLeftRight = Utilities.convertDpToPixels(if (isPortrait) 10f else 0f, context)

        // Only landscape adds 10dp of top padding above the whole grid.
        val pixTop = Utilities.convertDpToPixels(if (isPortrait) 0f else 10f, context)
        val pixBottom = 0


        setPadding(
            Utilities.convertDpToPixels(0f, context),
            pixTop, // top
            Utilities.convertDpToPixels(0f, context),
            pixBottom) // bottom

        // Rows have height 0 and weight 1, and cells have width 0 and weight 1, so the rows split
        // the height evenly and the cells split each row's width evenly, whatever their content.
        for (i in 0 until rowCount) {
            val row = TableRow(context)
            row.layoutParams = rowParams

            for (j in 0 until colCount) {
                val container = LinearLayout(context)
                container.orientation = VERTICAL
                container.layoutParams = cellParams
                container.setPadding(pixLeftRight, 0, pixLeftRight, 0)
                container.gravity = Gravity.CENTER_VERTICAL

                val icon = BadgableImageView(context)
                icon.setBadgeColor(badgeColor)
                icon.setBadgeOutlineColor(badgeOutlineColor)
                icon.setBadgeTextColor(badgeTextColor)
                icon.adjustViewBounds = true
                icon.scaleType = ImageView.ScaleType.FIT_CENTER
                icon.layoutParams = iconParams
                // A generated id gives each icon a distinct view id.
                icon.id = Utilities.generateViewId()
                icons.add(icon)
                container.addView(icon)

                val title = TextView(context)
                title.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                title.layoutParams = titleParams
                title.ellipsize = TextUtils.TruncateAt.END
                // Long titles wrap to two lines, then end with an ellipsis.
                title.maxLines = 2
                title.setTextColor(context.resources.getColor(R.color.black_65, null))
                title.includeFontPadding = false
                titles.add(title)
                container.addView(title)

                row.addView(container)
            }
            addView(row)
        }
    }

    // Create a grid for tablets
    private fun createTabletGrid(
            isPortrait: Boolean,
            badgeColor: Int,
            badgeOutlineColor: Int,
            badgeTextColor: Int) {
        // Three by three gives 9 cells in both orientations, matching the tablet itemsPerPage of 9
        // in fillGrid.
        val gridSize = 3

        // Assemble the LayoutParams for the rows
        val rowParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            0,
            1f)

        // Assemble the LayoutParams for the cell containers
        val cellParams = TableRow.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            1f)

        // Assemble the LayoutParams for the icons
        val iconParams = LayoutParams(72, 72)

        // Assemble the LayoutParams for the titles
        val titleParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT)

        // Assemble the LayoutParams for the descriptions
        val descriptionParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT)

        // 18dp of padding on the left and right of the whole grid.
        val pixWidth = Utilities.convertDpToPixels(18f, context)
        val pixCellMargin = Utilities.convertDpToPixels(10f, context)
        val pixCellPadding = Utilities.convertDpToPixels(12f, context)
        val pixTextMargin = Utilities.convertDpToPixels(2f, context)

        setPadding(pixWidth, 0, pixWidth, 0)

        // Color.parseColor below throws IllegalArgumentException if this string is not a color it
        // can parse.
        val accentColorString: String = dataAccess.accentColor
        var container: LinearLayout
        // The tablet-only lists are created here, so they exist only after this method runs.
        descriptions = ArrayList()
        containers = ArrayList()

        // Matches the total weight of the three rows, each weighted 1.
        weightSum = gridSize.toFloat()

        // Create the table rows and cells
        for (i in 0 until gridSize) {
            val row = TableRow(context)
            row.layoutParams = rowParams

            for (j in 0 until gridSize) {
                container = LinearLayout(context)
                // cellParams is shared by every cell, so this sets the same 10dp margins on each
                // pass.
                cellParams.setMargins(pixCellMargin, pixCellMargin, pixCellMargin, pixCellMargin)
                container.layoutParams = cellParams
                container.setPadding(pixCellPadding, pixCellPadding, pixCellPadding, pixCellPadding)

                val icon = BadgableImageView(context)
                icon.setBadgeColor(badgeColor)
                icon.setBadgeOutlineColor(badgeOutlineColor)
                icon.setBadgeTextColor(badgeTextColor)
                icon.adjustViewBounds = true
                icon.scaleType = ImageView.ScaleType.FIT_CENTER
                icon.layoutParams = iconParams

                val title = TextViewRobotoBold(context)
                title.ellipsize = TextUtils.TruncateAt.END
                title.textSize = 16f
                title.setTextColor(Color.parseColor(accentColorString))

                val description = TextViewRobotoLight(context)
                description.ellipsize = TextUtils.TruncateAt.END
                description.textSize = 15f
                // setLines fixes the title at two lines tall, so titles line up across cells.
                title.setLines(2)

                // Portrait stacks the icon, title and description in one column; landscape puts
                // the icon to the left of a text column. Both allow four description lines.
                if (isPortrait) {
                    container.orientation = VERTICAL
                    description.maxLines = 4
                } else {
                    container.orientation = HORIZONTAL
                    description.maxLines = 4
                }

                description.ellipsize = TextUtils.TruncateAt.END
                description.setTextColor(context.resources.getColor(R.color.black_75, null))
                val pad = Utilities.convertDpToPixels(7f, context)
                // descriptionParams is shared, so every description gets the same 7dp margins.
                descriptionParams.setMargins(pad, pad, pad, pad)
                description.layoutParams = descriptionParams

                // In landscape the icon goes into its own layout and the title and description go
                // into a vertical textLayout, so the text sits beside the icon.
                if (isPortrait) {
                    titleParams.setMargins(0, pixTextMargin, 0, pixTextMargin)
                    title.layoutParams = titleParams
                    container.addView(icon)
                    container.addView(title)
                    container.addView(description)
                } else {
                    val iconLayout = LinearLayout(context)
                    val textLayout = LinearLayout(context)
                    textLayout.orientation = VERTICAL
                    iconLayout.gravity = Gravity.TOP
                    title.gravity = Gravity.TOP
                    // titleParams is shared by all titles, so the margins set in either branch
                    // apply to every cell.
                    titleParams.setMargins(0, 0, 0, 0)
                    title.layoutParams = titleParams
                    textLayout.addView(title)
                    textLayout.addView(description)
                    iconLayout.addView(icon)
                    container.addView(iconLayout)
                    container.addView(textLayout)
                }

                // All four lists are appended together, so one index addresses the same cell in
                // each.
                containers.add(container)
                icons.add(icon)
                titles.add(title)
                descriptions.add(description)

                row.addView(container)
            }
            addView(row)
        }
    }

    /**
     * Places each item in the cell at its page-relative position, sets its icon, title, tag, click
     * listener and badge, and on tablets its description and container background. It indexes the
     * lists filled by the grid builders, so those must run first.
     */
    private fun fillGrid(
            isTablet: Boolean,
            isPortrait: Boolean,
            pageNumber: Int,
            moduleMenuItems: List<ModuleMenuItem>,
            listener: OnClickListener) {

        // Phone landscape has 8 cells; phone portrait and both tablet orientations have 9.
        val itemsPerPage: Int =
            if (isTablet || isPortrait) 9
            else 8

        val moduleMenuItemCount = moduleMenuItems.size
        for (i in 0 until moduleMenuItemCount) {
            val moduleMenuItem = moduleMenuItems[i]
            // position is absolute across pages; for example, position 11 on page 1 with 9 per
            // page gives cell 11 - 9 = 2. Every item passed in must fall within this page, or the
            // list access throws IndexOutOfBoundsException.
            val gridPosition = moduleMenuItem.position - (pageNumber * itemsPerPage)
            val imageView = icons[gridPosition]

            // The icon is 17% of the smallest screen width in pixels, rounded; for example, 1080 *
            // 0.17 = 183.6 gives 184.
            val imageViewPixWidth: Int = Math.round(Utilities.getSmallestWidthPixel(context) * 0.17).toInt()
            val imageViewPixHeight: Int = Math.round(Utilities.getSmallestWidthPixel(context) * 0.17).toInt()

            imageView.setImageBitmap(moduleMenuItem.icon)
            // Every icon in the grid shares one iconParams object, so these sizes apply to all of
            // them, not only this one.
            imageView.layoutParams.width = imageViewPixWidth
            imageView.layoutParams.height = imageViewPixHeight

            titles[gridPosition].text = moduleMenuItem.title

            // updateBadgeCount finds the cell for a module through this tag.
            icons[gridPosition].tag = moduleMenuItem

            // On tablets the whole container is clickable and also carries the item as its tag; on
            // phones only the icon is clickable. In both cases the clicked view's tag is the
            // ModuleMenuItem.
            if (isTablet) {
                // A null description shows as empty text.
                descriptions[gridPosition].text = moduleMenuItem.description ?: ""
                containers[gridPosition].setBackgroundResource(R.drawable.background_container)
                containers[gridPosition].setOnClickListener(listener)
                containers[gridPosition].tag = moduleMenuItem
            } else {

                icons[gridPosition].setOnClickListener(listener)
            }

            icons[gridPosition].setBadgeCount(moduleMenuItem.count, 99)

            // When UI testing is on, the timekeeping icon gets a fixed content description.
            if (Utilities.isUiTestingEnabled()) {
                if (moduleMenuItem.type == ModuleType.TimeKeeping) {
                    icons[gridPosition].contentDescription =
                            resources.getString(R.string.main_menu_timekeeping)
                }
            }
        }
    }

    /**
     * Returns true after updating the badge of the first icon whose item has the same
     * companyModuleId, and false if no icon matches or no grid was ever built.
     */
    fun updateBadgeCount(moduleMenuItem: ModuleMenuItem): Boolean {
        // icons stays uninitialized when only the one-argument constructor ran, and reading it
        // then would throw.
        if (this::icons.isInitialized) {
            for (icon in icons) {
                // An icon may have no tag
                // so need to check for null of it.
                val tag = icon.tag as ModuleMenuItem?
                if (tag != null && tag.companyModuleId == moduleMenuItem.companyModuleId) {
                    icon.setBadgeCount(moduleMenuItem.count, 99)
                    // Stops at the first match, so at most one badge changes per call.
                    return true
                }
            }
        }
        return false
    }

    /**
     * Order matters: icons and titles must exist before a grid builder adds to them, and fillGrid
     * must run after the grid exists because it indexes those lists.
     */
    constructor(
            context: Context,
            moduleMenuItems: List<ModuleMenuItem>,
            pageNumber: Int,
            onClickListener: OnClickListener
    ) : this(context) {
        // Rows are stacked top to bottom.
        orientation = VERTICAL
        icons = ArrayList()
        titles = ArrayList()

        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val isTablet = Utilities.isTablet()
        val badgeColor = context.resources.getColor(R.color.badge_color, null)
        val badgeOutlineColor = context.resources.getColor(R.color.badge_outline_color, null)
        val badgeTextColor = context.resources.getColor(R.color.badge_text_color, null)

        if (isTablet) {
            createTabletGrid(isPortrait, badgeColor, badgeOutlineColor, badgeTextColor)
        } else {
            createGrid(isPortrait, badgeColor, badgeOutlineColor, badgeTextColor)
        }

        // pageNumber and the items' positions together decide which cell each item fills.
        fillGrid(isTablet, isPortrait, pageNumber, moduleMenuItems, onClickListener)
    }

    companion object {
        private val Log: Logger = LoggerFactory.getLogger(GridView::class.java)
    }
}
