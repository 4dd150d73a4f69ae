/*
 * Builds the parts of the products screen. loadProducts fetches products, features and both link
 * tables concurrently, attaches each feature's persona and segment ids, and keeps the selected
 * product valid. The composables and card factories below read the same MutableState objects the
 * caller passes in and write taps back into them, such as the selected product, the feature being
 * edited and the product being deleted.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.SkelCardList
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Products and features with their persona and segment links. The selection stays while its
 * product exists, else moves to the first product.
 */
internal suspend fun loadProducts(
    products: MutableState<List<ProductRow>>,
    features: MutableState<List<SJ>>,
    selectedProduct: MutableState<String?>,
    loaded: MutableState<Boolean>,
) = coroutineScope {
    // The four requests run concurrently; if one throws, coroutineScope cancels the others and
    // rethrows, so loaded is not set.
    val p = async { ProductsApi.fetchProducts() }
    val f = async { ProductsApi.fetchFeatures() }
    val pl = async { ProductsApi.fetchPersonaLinks() }
    val sl = async { ProductsApi.fetchSegmentLinks() }
    products.value = p.await().map { ProductRow.from(it) }
    // Groups link rows into feature id → persona ids, so rows (f1,p1) and (f1,p2) become f1 → [p1,
    // p2].
    val personas = pl.await().groupBy({ it["feature_id"].str }, { it["persona_id"].str })
    val segments = sl.await().groupBy({ it["feature_id"].str }, { it["company_profile_id"].str })
    features.value = f.await().map { feature ->
        val id = feature["id"].str
        // A feature with no links gets empty lists, which produce no badges on its card.
        feature.with("persona_ids", personas[id].orEmpty()).with("company_segment_ids", segments[id].orEmpty())
    }
    // The selection is kept while its id is still among the products; if that product is gone it
    // moves to the first one, and with no products it becomes null.
    if (selectedProduct.value == null || products.value.none { it.id == selectedProduct.value }) {
        selectedProduct.value = products.value.firstOrNull()?.id
    }
    // Set last, after products, features and the selection are all updated.
    loaded.value = true
}

/** A centred line of muted text. */
@Composable
internal fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and full width with gutter padding is added after it.
    Text(text, modifier.fillMaxWidth().padding(horizontal = Metrics.gutter), textAlign = TextAlign.Center, style = Type.sans(14.sp, color = Palette.secondary))
}

@Composable
internal fun TitleItem(switcher: PageBarSwitcher) = PageTitle(title = "Products", switcher = switcher)

/**
 * Writes the raw typed text into the shared search state.
 */
@Composable
internal fun SearchItem(search: MutableState<String>) =
    SearchField(search.value, { search.value = it }, "Name, SKU or description", Modifier.padding(horizontal = Metrics.gutter))

/** The products as chips; tapping one shows its features. */
@Composable
internal fun PickerItem(products: MutableState<List<ProductRow>>, selectedProduct: MutableState<String?>, features: MutableState<List<SJ>>) {
    // Chips scroll sideways so any number of products fits on one row.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        products.value.forEach { p ->
            val count = features.value.count { it["product_id"].text == p.id }
            // Tapping a chip sets the selection, and the chip whose id equals selectedProduct is
            // drawn as selected.
            SegmentButton("${p.name} $count", p.id == selectedProduct.value) { selectedProduct.value = p.id }
        }
    }
}

/** A feature card; tapping it opens the feature editor for the selected product. */
internal fun featureItemContent(
    features: List<SJ>,
    selectedProduct: MutableState<String?>,
    editingFeature: MutableState<Pair<String, SJ?>?>,
): @Composable (SJ) -> Unit = { feature ->
    GrowthCard(
        title = feature["name"].str,
        subtitle = feature["what_it_does"].text,
        badges = buildList {
            // Badges appear only for non-zero counts and use the singular for one: 1 becomes "1
            // persona" and 3 becomes "3 personas".
            val personas = feature["persona_ids"].array.size
            val segments = feature["company_segment_ids"].array.size
            if (personas > 0) add(GrowthBadge("$personas ${if (personas == 1) "persona" else "personas"}"))
            if (segments > 0) add(GrowthBadge("$segments ${if (segments == 1) "segment" else "segments"}"))
        },
        onTap = { selectedProduct.value?.let { editingFeature.value = it to feature } },
    )
}

/** A product card with its price; its menu edits or deletes it. */
internal fun productItemContent(
    products: List<ProductRow>,
    deleting: MutableState<ProductRow?>,
    editingProduct: MutableState<ProductRow?>,
): @Composable (ProductRow) -> Unit = { product ->
    GrowthCard(
        image = { ProductImage(product, 56.dp) },
        title = product.name,
        subtitle = product.description,
        trailing = { Text(product.priceLabel, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink)) },
        badges = listOfNotNull(product.sku?.let { GrowthBadge(it) }, if (product.active) null else GrowthBadge("Inactive")),
        menuItems = listOf(
            PageBarAction("Edit", icon = Icon.pencil, onClick = { editingProduct.value = product }),
            PageBarAction("Delete", icon = Icon.trash, onClick = { deleting.value = product }),
        ),
        onTap = { editingProduct.value = product },
    )
}

/** A stat tile: icon, value and label, tinted with [color]. */
@Composable
internal fun GrowthStat(label: String, value: String, icon: Icon, color: androidx.compose.ui.graphics.Color, m: Modifier = Modifier) {
    // Value in large type over a smaller label, laid out on a tinted rounded tile.
    androidx.compose.foundation.layout.Column(
        m.webCardTile(color),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        company.thetool.everything.ui.kit.IconView(icon, 16.dp, color = Palette.ink.copy(alpha = 0.7f))
        Text(value, style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink))
        Text(label, style = Type.sans(12.sp, color = Palette.secondary))
    }
}

/**
 * The clip comes before the background so the tint follows the rounded corners; the colour is
 * drawn at 25% alpha and the padding sits inside the tile.
 */
private fun Modifier.webCardTile(color: androidx.compose.ui.graphics.Color): Modifier =
    clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
        .then(Modifier.background(color.copy(alpha = 0.25f)))
        .padding(14.dp)
