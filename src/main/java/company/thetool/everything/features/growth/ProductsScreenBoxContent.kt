/*
 * Builds one lazy column whose rows depend on load state, the selected tab and search mode, always
 * starting with the title row. Before loading ends only skeleton rows follow. The "features" tab
 * shows a product picker and the features of the selected product, and any other tab shows an
 * optional search field and then the product rows. The MutableState holders come from the caller
 * and are handed on to the item composables, so reads and writes in those items go to the caller's
 * state.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.PageBarSwitcher
import kotlin.Pair

/**
 * Pull-to-refresh content of [ProductsScreen]: a title, then either the product list
 * or, on the "features" tab, a product picker and the selected product's features.
 */
@Composable
internal fun BoxScope.ProductsScreenBoxContent(
    padding: PaddingValues,
    switcher: PageBarSwitcher,
    visibleProducts: List<ProductRow>,
    loaded: MutableState<Boolean>,
    tab: MutableState<String>,
    products: MutableState<List<ProductRow>>,
    selectedProduct: MutableState<String?>,
    features: MutableState<List<SJ>>,
    editingFeature: MutableState<Pair<String, SJ?>?>,
    searching: MutableState<Boolean>,
    search: MutableState<String>,
    creatingProduct: MutableState<Boolean>,
    deleting: MutableState<ProductRow?>,
    editingProduct: MutableState<ProductRow?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") { TitleItem(switcher) }
        when {
            // The load check comes before the tab check, so neither tab shows data or empty notes
            // until loaded is true.
            !loaded.value -> item(key = "skel") { productsLoadingRows() }
            tab.value == "features" -> {
                val rows = products.value
                // With no products at all, the picker and feature rows are replaced by a single
                // note.
                if (rows.isEmpty()) item(key = "nofeat") { productsEmptyNote() }
                else {
                    item(key = "picker") { PickerItem(products, selectedProduct, features) }
                    val pid = selectedProduct.value
                    // A feature is kept when its "product_id" text equals the selected id; for
                    // example, selecting "p1" keeps only features whose product_id is "p1".
                    val filtered = features.value.filter { it["product_id"].text == pid }
                    if (filtered.isEmpty()) item(key = "emptyfeat") { EmptyState("No features for this product.", Modifier.padding(top = 12.dp)) }
                    else items(
                        filtered,
                        key = { it["id"].str },
                    ) { r -> featureItemContent(filtered, selectedProduct, editingFeature).invoke(r) }
                }
            }
            else -> {
                if (searching.value) item(key = "search") { SearchItem(search) }
                // Emptiness is checked on the full product list, not visibleProducts, so a search
                // with no matches shows no rows instead of the add-first prompt.
                if (products.value.isEmpty()) item(key = "empty") { AddFirstProductItem(creatingProduct)(this) }
                else {
                    items(
                        visibleProducts,
                        key = { it.id },
                    ) { p ->
                        productItemContent(visibleProducts, deleting, editingProduct).invoke(p)
                    }
                }
            }
        }
    }
}
