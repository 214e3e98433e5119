package com.sollaren.customappbuilder.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleMenuItem
import com.sollaren.customappbuilder.models.ModuleType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * The module menu: the user's modules in menu order with their icons and unread badges, filtered
 * by the search text. Modules are read from DataAccess once, in the background; until then
 * isLoading() is true. The shown items are copies whose position is their index in the shown
 * list, which the grid pages and the list rows rely on. The same copies are handed out until the
 * modules or the search text change, so a badge update can change a shown item's count in place
 * (the adapters hold that item) and then emit it.
 *
 * Two sets of names are offered for the same data: the grid fragment uses the get* names, the list
 * fragment the short ones.
 */
class ModuleMenuViewModel : ViewModel() {

    companion object {
        private val Log: Logger = LoggerFactory.getLogger(ModuleMenuViewModel::class.java)
        private const val SVG_ICON_SIZE_PX = 256
    }

    private val dataAccess: IDataAccess = DataAccess.getInstance()

    /**
     * All menu items in menu order; null until loaded.
     */
    private val loadedItems = MutableStateFlow<List<ModuleMenuItem>?>(null)
    private val searchText = MutableStateFlow("")
    private val badgeUpdateFlow = MutableSharedFlow<ModuleMenuItem>(extraBufferCapacity = 16)

    private val filteredItemsFlow: Flow<List<ModuleMenuItem>> =
        combine(loadedItems.filterNotNull(), searchText) { items, text -> shown(items, text) }

    private var shownItems: List<ModuleMenuItem> = emptyList()
    private var shownSource: List<ModuleMenuItem>? = null
    private var shownText: String? = null

    init {
        viewModelScope.launch {
            loadedItems.value = withContext(Dispatchers.IO) { loadModuleMenuItems() }
        }
    }

    // region Grid fragment names

    fun getModuleMenuItemsFlow(): Flow<List<ModuleMenuItem>> = filteredItemsFlow

    fun getModuleMenuItems(): List<ModuleMenuItem> = shown(loadedItems.value ?: emptyList(), searchText.value)

    fun isLoading(): Boolean = loadedItems.value == null

    fun getBadgeUpdateFlow(): Flow<ModuleMenuItem> = badgeUpdateFlow

    /**
     * Number of modules the current search shows; 0 while nothing is searched.
     */
    fun getSearchResultCount(): Int =
        if (searchText.value.isEmpty()) 0 else getModuleMenuItems().size

    /**
     * Length of the current search text.
     */
    fun getSearchQuery(): Int = searchText.value.length

    // endregion

    // region List fragment names

    fun filteredMenuItems(): Flow<List<ModuleMenuItem>> = getModuleMenuItemsFlow()

    fun menuItems(): List<ModuleMenuItem> = getModuleMenuItems()

    fun isSearchEmpty(): Boolean = searchText.value.isEmpty()

    fun badgeUpdates(): Flow<ModuleMenuItem> = getBadgeUpdateFlow()

    fun searchSelectionPosition(): Int = getSearchResultCount()

    fun searchTerm(): Int = getSearchQuery()

    // endregion

    fun currentSearchText(): String = searchText.value

    fun setSearchText(text: String) {
        searchText.value = text.trim()
    }

    /**
     * Reads the unread count of the module type again and emits every item of that type.
     */
    fun updateBadgeCount(moduleType: ModuleType) {
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) { getBadgeCount(moduleType) }
            loadedItems.value?.filter { it.type == moduleType }?.forEach { it.count = count }
            shownItems.filter { it.type == moduleType }.forEach { item ->
                item.count = count
                badgeUpdateFlow.emit(item)
            }
        }
    }

    /**
     * Case-insensitive match on the title; an empty text keeps every item. Recomputed only when
     * the modules or the text changed.
     */
    private fun shown(items: List<ModuleMenuItem>, text: String): List<ModuleMenuItem> {
        if (items !== shownSource || text != shownText) {
            val query = text.lowercase(Locale.getDefault())
            val matching = if (query.isEmpty()) items
                           else items.filter { it.title.lowercase(Locale.getDefault()).contains(query) }
            shownItems = matching.mapIndexed { index, item -> item.copy(position = index) }
            shownSource = items
            shownText = text
        }
        return shownItems
    }

    private fun loadModuleMenuItems(): List<ModuleMenuItem> {
        val modules = dataAccess.getModules(true).modules
        return modules.mapIndexed { index, module ->
            ModuleMenuItem(
                companyModuleId = module.companyModuleId,
                type = module.type,
                title = module.name ?: "",
                description = module.description,
                icon = getIcon(module),
                position = index,
                count = getBadgeCount(module.type)
            )
        }
    }

    private fun getBadgeCount(moduleType: ModuleType?): Int = when (moduleType) {
        ModuleType.Messaging -> dataAccess.unreadMessageCount
        ModuleType.Dispatching -> dataAccess.unreadOrderJobCount
        ModuleType.FormRouting -> dataAccess.unreadTransferFormsCount
        else -> 0
    }

    /**
     * An inline SVG icon wins over a downloaded icon image.
     */
    private fun getIcon(module: Module): Bitmap? {
        if (!TextUtils.isEmpty(module.svgIcon)) {
            try {
                val svg = SVG.getFromString(module.svgIcon)
                svg.setDocumentWidth(SVG_ICON_SIZE_PX.toFloat())
                svg.setDocumentHeight(SVG_ICON_SIZE_PX.toFloat())
                val bitmap = Bitmap.createBitmap(SVG_ICON_SIZE_PX, SVG_ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bitmap))
                return bitmap
            } catch (e: SVGParseException) {
                Log.error("getIcon(): SVG icon of module {} could not be parsed", module.companyModuleId, e)
            }
        }
        return dataAccess.getImage(module.iconUri)
    }
}
