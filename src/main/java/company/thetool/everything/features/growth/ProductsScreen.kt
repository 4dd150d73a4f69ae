/*
 * Shows a company's products and each product's features, loading products, features and two kinds
 * of feature link rows from ProductsApi in parallel. The link rows are folded onto each feature as
 * persona_ids and company_segment_ids lists, which FeatureEditor later reads back as its starting
 * selections. ProductsScreen owns the state that opens ProductEditor, FeatureEditor and the delete
 * alert, and each sheet's onSaved relaunches load() in the screen's own scope. Deleting a product
 * removes it from the local list at once, then deletes its link rows, features and the product row
 * in that order, and reloads. MultiPick and toggledSet supply the multi-select used for personas
 * and segments.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.EverythingApp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsAlert
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import kotlin.math.round

/**
 * Every piece of screen state lives in remembered values here; the editor sheets and the delete
 * alert are composed after Page so they draw over it, and each one appears only while its state is
 * set.
 */
@Composable
fun ProductsScreen() {
    val scope = rememberCoroutineScope()

    // The last chosen tab is read from the "products.tab" preference; a missing key or any
    // exception thrown while reading falls back to "catalog".
    var tab by remember {
        mutableStateOf(
            runCatching { EverythingApp.prefs.getString("products.tab", null) }.getOrNull()
                ?: "catalog",
        )
    }
    // Replaced wholesale by load(); cards and filters read it on every recomposition.
    var products by remember { mutableStateOf<List<ProductRow>>(emptyList()) }
    // Feature rows already carry the persona_ids and company_segment_ids lists added by load().
    var features by remember { mutableStateOf<List<SJ>>(emptyList()) }
    // Turns true on the first successful load and is never set back to false, so later refreshes
    // keep the current content on screen instead of the spinner.
    var loaded by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    // Holds one of "all", "active" or "inactive"; the Status menu sets it and visibleProducts
    // reads it.
    var statusFilter by remember { mutableStateOf("all") }
    // The product id the features tab and the "New feature" action work on; load() may replace it.
    var selectedProduct by remember { mutableStateOf<String?>(null) }

    // The MutableState object itself is kept so it can be handed to EditProductAction; the
    // delegated var below reads and writes the same state.
    val editingProductState = remember { mutableStateOf<ProductRow?>(null) }
    var editingProduct by editingProductState
    var creatingProduct by remember { mutableStateOf(false) }
    // The first value is the product id and the second the feature being edited; a null feature
    // means a new one, and a null pair means no sheet is shown.
    var editingFeature by remember { mutableStateOf<Pair<String, SJ?>?>(null) }
    // Kept as a state object for DeleteProductAction; while it is non-null the delete alert is
    // presented.
    val deletingState = remember { mutableStateOf<ProductRow?>(null) }
    var deleting by deletingState

    // All four requests run concurrently inside one scope, so cancelling the load cancels them all.
    suspend fun load() {
        // If any of the four requests throws, coroutineScope cancels the other three and rethrows,
        // so the exception lands in the catch blocks below and loaded keeps its previous value.
        try { coroutineScope {
            val productsDeferred = async { ProductsApi.fetchProducts() }
            val featuresDeferred = async { ProductsApi.fetchFeatures() }
            val personaLinksDeferred = async { ProductsApi.fetchPersonaLinks() }
            val segmentLinksDeferred = async { ProductsApi.fetchSegmentLinks() }

            // Products are assigned as soon as their request finishes, before any link rows are
            // awaited.
            products = productsDeferred.await().map { ProductRow.from(it) }

            // Groups persona ids by feature id; for example, links (f1,p1), (f1,p2) and (f2,p1)
            // give f1 → [p1, p2] and f2 → [p1]. A repeated link row is added twice.
            val personaMap = mutableMapOf<String, MutableList<String>>()
            for (link in personaLinksDeferred.await()) {
                personaMap.getOrPut(link.get("feature_id").str) { mutableListOf() }.add(link.get("persona_id").str)
            }
            // Same grouping for company segments, keyed by feature_id and collecting
            // company_profile_id.
            val segmentMap = mutableMapOf<String, MutableList<String>>()
            for (link in segmentLinksDeferred.await()) {
                segmentMap.getOrPut(link.get("feature_id").str) { mutableListOf() }.add(link.get("company_profile_id").str)
            }

            // Every feature gets both lists; a feature with no link rows gets empty lists rather
            // than missing keys.
            features = featuresDeferred.await().map { feature ->
                val id = feature.get("id").str
                feature.with("persona_ids", personaMap[id].orEmpty())
                    .with("company_segment_ids", segmentMap[id].orEmpty())
            }

            // The current selection is kept if that product still exists after the reload;
            // otherwise the first product is selected, or null when there are none.
            if (selectedProduct == null || products.none { it.id == selectedProduct }) {
                selectedProduct = products.firstOrNull()?.id
            }
            // Reached only when every request succeeds, so a failed first load leaves the spinner
            // up until a pull-to-refresh succeeds.
            loaded = true
        } } catch (e: CancellationException) {
            // CancellationException is an Exception subclass, so it has to be caught and rethrown
            // first; otherwise leaving the screen mid-load would show an error toast and break
            // cancellation.
            throw e
        } catch (e: Exception) {
            // Every failure toast in this file passes true, and every success toast passes false.
            GrowthToasts.show("Couldn't load: ${e.message}", true)
        }
    }

    // The state is updated before the preference write, so the tab switches even if saving it
    // throws; apply() writes asynchronously.
    fun chooseTab(id: String) {
        tab = id
        runCatching {
            EverythingApp.prefs.edit().putString("products.tab", id).apply()
        }
    }

    // The Unit key runs the first load once per entry into composition; the effect is cancelled
    // when the screen leaves.
    LaunchedEffect(Unit) {
        load()
    }

    // onSelect goes through chooseTab so the choice is also persisted; the options are drawn by
    // hand in the Row inside the page body.
    val switcher = PageBarSwitcher(
        listOf(
            PageBarSwitcher.Option(id = "catalog", label = "Catalog"),
            PageBarSwitcher.Option(id = "features", label = "Features"),
        ),
        tab,
        "Products",
        onSelect = { chooseTab(it) },
    )

    // Rebuilt on every recomposition from the current tab: the catalog tab gets New product,
    // Search and Status, while the features tab gets only New feature.
    val actions = buildList {
        add(
            PageBarAction(
                label = if (tab == "catalog") "New product" else "New feature",
                icon = Icon.plus,
                onClick = {
                    if (tab == "catalog") {
                        creatingProduct = true
                    } else {
                        // A new feature needs a product to attach to; with no product selected, a
                        // toast is shown instead of opening the sheet.
                        selectedProduct?.let { pid ->
                            editingFeature = pid to null
                        } ?: GrowthToasts.show("Pick a product first", true)
                    }
                },
            ),
        )
        // Closing search also clears the query, so the list is not left filtered by text the user
        // can no longer see.
        if (tab == "catalog") {
            add(
                PageBarAction(
                    label = "Search products", icon = Icon.search,
                    isActive = searching,
                    onClick = {
                        searching = !searching
                        if (!searching) search = ""
                    },
                ),
            )
            // The Status button is highlighted while any filter other than "all" is applied.
            add(
                PageBarAction(
                    label = "Status", icon = Icon.sliders,
                    isActive = statusFilter != "all",
                    menuItems = listOf(
                        PageBarAction("All", onClick = { statusFilter = "all" }, isSelected = statusFilter == "all"),
                        PageBarAction("Active", onClick = { statusFilter = "active" }, isSelected = statusFilter == "active"),
                        PageBarAction("Inactive", onClick = { statusFilter = "inactive" }, isSelected = statusFilter == "inactive"),
                    ),
                ),
            )
        }
    }

    // A case-insensitive substring match on name, SKU or description, combined with the status
    // filter. For example, the query " ENT " becomes "ent" and matches SKU "ENT-001"; with
    // "inactive" selected, only rows whose active is false remain.
    val visibleProducts = run {
        val q = search.trim().lowercase()
        products.filter { p ->
            (q.isEmpty() || listOf(p.name, p.sku.orEmpty(), p.description.orEmpty())
                .any { it.lowercase().contains(q) }) &&
                (statusFilter == "all" || (if (statusFilter == "active") p.active else !p.active))
        }
    }

    // PullRefresh calls load() directly, so a refresh runs the same parallel fetch and selection
    // repair as the first load.
    Page(
        title = "Products",
        actions = actions,
    ) { padding ->
        PullRefresh(
            onRefresh = { load() },
            topInset = padding.calculateTopPadding(),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(top = padding.calculateTopPadding()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Tab labels are drawn as plain text, with the selected one in bold.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (option in switcher.options) {
                        Text(
                            option.label,
                            modifier = Modifier.tap { switcher.select(option.id) },
                            style = Type.sans(
                                15.sp,
                                if (option.id == switcher.selectedId) FontWeight.Bold else FontWeight.Medium,
                                Palette.ink,
                            ),
                        )
                    }
                }
                // The search field appears only on the catalog tab while search is toggled on.
                if (tab == "catalog" && searching) {
                    LabeledField("Search", search, "Name, SKU or description") { search = it }
                }
                // The product picker is hidden when there are no products; its label shows the
                // selected product's name, or "Pick a product" when no id matches.
                if (tab == "features" && products.isNotEmpty()) {
                    GlassMenu(
                        label = {
                            Text(products.firstOrNull { it.id == selectedProduct }?.name ?: "Pick a product")
                        },
                    ) {
                        for (p in products) {
                            item(p.name, isSelected = p.id == selectedProduct, onClick = { selectedProduct = p.id })
                        }
                    }
                }

                // The spinner covers both tabs until the first load succeeds. After that, an empty
                // catalog says "No products yet" when nothing exists, or "No results" when only
                // the filters emptied the list.
                if (!loaded) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    }
                } else when (tab) {
                    "catalog" -> if (visibleProducts.isEmpty()) GrowthEmptyState(
                        title = if (products.isEmpty()) "No products yet" else "No results",
                        subtitle = "Products define what your company sells and their pricing.",
                        actionLabel = "Add Product",
                        icon = Icon.navProducts,
                        onAction = { creatingProduct = true },
                    ) else LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 82.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Keying rows by product id keeps each row's identity as filtering adds
                        // and removes items.
                        items(visibleProducts, key = { it.id }) { product ->
                            GrowthCard(
                                image = { ProductImage(product, 56.dp) },
                                title = product.name,
                                trailing = {
                                    Text(
                                        "${product.price}",
                                        style = Type.sans(16.sp, FontWeight.Bold, Palette.ink),
                                    )
                                },
                                badges = buildList {
                                    // The SKU badge is added only when the product's sku is
                                    // non-null.
                                    product.sku?.let { add(GrowthBadge(it)) }
                                },
                                subtitle = product.description,
                                menuItems = listOf(
                                    PageBarAction("Edit", icon = Icon.pencil, onClick = EditProductAction(product, editingProductState)),
                                    PageBarAction("Delete", icon = Icon.trash, onClick = DeleteProductAction(product, deletingState)),
                                ),
                                onTap = EditProductAction(product, editingProductState),
                            )
                        }
                    }

                    "features" -> {
                        // Copied into a local val so the null check smart-casts, and so the
                        // lambdas below capture a fixed id.
                        val productId = selectedProduct
                        if (productId == null) {
                            GrowthEmptyState(
                                title = "Pick a product",
                                subtitle = "Features live on a product. Choose one to see, add, or edit its features.",
                                icon = Icon.navProducts,
                            )
                        } else {
                            // Only features of the selected product are shown, sorted by
                            // sort_order ascending; sortedBy is stable, so equal orders keep their
                            // loaded order.
                            val productFeatures = features.filter {
                                it.get("product_id").str == productId
                            }.sortedBy { it.get("sort_order").int }

                            // The empty state's action opens a new-feature sheet already bound to
                            // this product.
                            if (productFeatures.isEmpty()) GrowthEmptyState(
                                title = "No features on this product",
                                subtitle = "Add a feature for a specific market or rewrite it per region.",
                                actionLabel = "Add Feature",
                                icon = Icon.navFeatures,
                                onAction = { editingFeature = productId to null },
                            ) else LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 82.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // Keyed by the feature's id string.
                                items(productFeatures, key = { it.get("id").str }) { feature ->
                                    GrowthCard(
                                        title = feature.get("name").str,
                                        subtitle = feature.get("what_it_does").str,
                                        menuItems = listOf(
                                            PageBarAction("Edit", icon = Icon.pencil, onClick = {
                                                editingFeature = productId to feature
                                            }),
                                        ),
                                        onTap = { editingFeature = productId to feature },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // One sheet serves both creating (creatingProduct true and editingProduct null) and editing;
    // onDismiss clears both flags so either path closes it.
    if (creatingProduct || editingProduct != null) {
        ProductEditor(
            product = editingProduct,
            onDismiss = {
                creatingProduct = false
                editingProduct = null
            },
            onSaved = {
                scope.launch { load() }
            },
        )
    }

    // The pair is destructured, and a null feature makes FeatureEditor create a new one.
    editingFeature?.let { (productId, feature) ->
        FeatureEditor(
            productId = productId, feature = feature,
            onDismiss = { editingFeature = null },
            onSaved = {
                scope.launch { load() }
            },
        )
    }

    // The title falls back to "product" while nothing is being deleted.
    SettingsAlert(
        presented = deleting != null,
        title = "Delete ${deleting?.name ?: "product"}?",
        destructiveLabel = "Delete",
        onCancel = { deleting = null },
        onConfirm = {
            val row = deleting ?: return@SettingsAlert
            deleting = null
            products = products.filterNot { it.id == row.id }
            scope.launch {
                // The deletes run in order: persona links, segment links and features for the
                // product first, then the product row. runCatching stops at the first failure, so
                // any later deletes are skipped.
                runCatching {
                    ProductsApi.delete("feature_personas", mapOf("product_id" to "eq.${row.id}"))
                    ProductsApi.delete("feature_company_segments", mapOf("product_id" to "eq.${row.id}"))
                    ProductsApi.delete("features", mapOf("product_id" to "eq.${row.id}"))
                    ProductsApi.delete("products", mapOf("id" to "eq.${row.id}"))
                }.onSuccess {
                    // The product was already removed from the local list before these calls, so
                    // its card disappeared immediately.
                    GrowthToasts.show("Product deleted", false)
                }.onFailure {
                    GrowthToasts.show("Delete failed: ${it.message}", true)
                }
                // The reload runs on both success and failure, so a product the server still holds
                // after a failed delete comes back into the list.
                load()
            }
        },
    )
}

// MARK: - Sheets

@Composable
internal fun ProductImage(product: ProductRow, size: Dp) {
    // The corner size is 28% of the image size; for example, 56.dp gives 15.68.dp.
    val shape = ContinuousShape(size * 0.28f)
    val imageUrl = product.imageUrl
    // Without an image URL, a tinted box shows the products icon at 45% of the size.
    if (imageUrl != null) {
        RemoteImage(
            imageUrl,
            Modifier.size(size).clip(shape),
        )
    } else {
        Box(
            modifier = Modifier.size(size).clip(shape).background(Palette.oat),
            contentAlignment = Alignment.Center,
        ) {
            IconView(Icon.navProducts, size * 0.45f, tint = Palette.ink.copy(0.5f))
        }
    }
}

/**
 * Form fields are seeded from product once, through remember; a null product means create,
 * otherwise update by id.
 */
@Composable
internal fun ProductEditor(
    product: ProductRow?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val isNew = product == null

    var name by remember { mutableStateOf(product?.name ?: "") }
    // Whole prices are shown without a decimal part: 25.0 becomes "25", while 19.99 stays "19.99".
    var price by remember {
        mutableStateOf(product?.let {
            if (it.price == round(it.price)) "${it.price.toLong()}" else "${it.price}"
        } ?: "")
    }
    // Defaults for a new product are billing "month", unit "unit" and active true.
    var billing by remember { mutableStateOf(product?.billing ?: "month") }
    var unit by remember { mutableStateOf(product?.unit ?: "unit") }
    var sku by remember { mutableStateOf(product?.sku ?: "") }
    var description by remember { mutableStateOf(product?.description ?: "") }
    var active by remember { mutableStateOf(product?.active ?: true) }
    var saving by remember { mutableStateOf(false) }

    // The first value of each pair is what gets stored, and the second is the menu label.
    val billingOptions = listOf("day" to "Per day", "week" to "Per week", "month" to "Per month", "year" to "Per year", "one-time" to "One-time")

    EditorSheet(
        title = if (isNew) "New Product" else "Edit Product",
        onDismiss = onDismiss,
        isSaving = saving,
        saveLabel = if (isNew) "Create Product" else "Save Changes",
        onSave = {
            if (name.isBlank()) {
                // A blank or whitespace-only name stops the save before any request is made.
                GrowthToasts.show("Product name is required", true)
                return@EditorSheet
            }
            val priceValue = price.replace(",", ".").toDoubleOrNull()
            if (priceValue == null || priceValue < 0) {
                // A comma is accepted as the decimal separator, so "12,5" parses to 12.5;
                // unparsable or negative input stops the save here.
                GrowthToasts.show("Please enter a valid price", true)
                return@EditorSheet
            }
            scope.launch {
                saving = true
                // Text fields are trimmed; an empty SKU or description is sent as an empty string,
                // not left out.
                val body = SJ.of(mapOf(
                    "name" to name.trim(),
                    "price" to priceValue,
                    "billing_interval" to billing,
                    "unit" to unit.trim(),
                    "sku" to sku.trim(),
                    "description" to description.trim(),
                    "active" to active,
                ))
                // Creates when no product was passed in; otherwise it updates the row matched by
                // the "eq." id filter.
                val result = runCatching {
                    if (product == null) {
                        ProductsApi.create("products", body)
                    } else {
                        ProductsApi.update("products", mapOf("id" to "eq.${product.id}"), body)
                    }
                }
                // Cleared before the result is handled, so the save button comes back on both
                // success and failure.
                saving = false
                // onSaved runs before onDismiss, so the screen's reload is launched before the
                // sheet closes; on failure the sheet stays open with the entered values.
                result.onSuccess {
                    GrowthToasts.show(if (product == null) "Product created" else "Product updated", false)
                    onSaved()
                    onDismiss()
                }.onFailure {
                    GrowthToasts.show("Couldn't save: ${it.message}", true)
                }
            }
        },
    ) {
        LabeledField("Name", name, "e.g., Enterprise License") { name = it }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledField(
                "Price", price, "0.00",
                modifier = Modifier.weight(1f),
                keyboardType = KeyboardType.Decimal,
            ) { price = it }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Billing", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
                // Shows the label for a known billing value, or the raw value if it is not in
                // billingOptions.
                GlassMenu(
                    label = {
                        Text(billingOptions.firstOrNull { it.first == billing }?.second ?: billing)
                    },
                ) {
                    for ((value, label) in billingOptions) {
                        item(label, isSelected = value == billing, onClick = { billing = value })
                    }
                }
            }
        }

        LabeledField("Unit (label)", unit, "e.g., license, seat, hour") { unit = it }
        // The keyboard capitalizes every character for the SKU; the typed text is stored as
        // entered.
        LabeledField(
            "SKU (optional)", sku, "e.g., ENT-001",
            capitalization = KeyboardCapitalization.Characters,
        ) { sku = it }

        LabeledField(
            "Description (optional)", description, "Brief description of the product...",
            singleLine = false,
        ) { description = it }

        FormToggle("Active", isOn = active, onChange = { active = it })
    }
}

/**
 * The persona and segment selections start from the id lists that load() attached to the feature,
 * and any entry whose text is null is dropped.
 */
@Composable
internal fun FeatureEditor(
    productId: String,
    feature: SJ?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(feature?.get("name")?.str ?: "") }
    var whatItDoes by remember { mutableStateOf(feature?.get("what_it_does")?.str ?: "") }
    var problems by remember { mutableStateOf(feature?.get("problems_solved")?.str ?: "") }
    var personaIds by remember {
        mutableStateOf(feature?.get("persona_ids")?.array?.mapNotNull { it.text }?.toSet() ?: emptySet())
    }
    var segmentIds by remember {
        mutableStateOf(feature?.get("company_segment_ids")?.array?.mapNotNull { it.text }?.toSet() ?: emptySet())
    }
    // Kept as state objects so loadFeatureEditorOptions can fill them; until then MultiPick has no
    // options and shows no chosen labels.
    val personas = remember { mutableStateOf<List<PickerOption>>(emptyList()) }
    val segments = remember { mutableStateOf<List<PickerOption>>(emptyList()) }
    var saving by remember { mutableStateOf(false) }

    // Runs once when the sheet enters composition.
    LaunchedEffect(Unit) { loadFeatureEditorOptions(personas, segments) }

    // A null id selects create over update below, and also removes the delete action.
    val featureId = feature?.get("id")?.text
    val isNew = feature == null

    // Delete is offered only for a feature that already has an id.
    val onDelete: (() -> Unit)? = if (featureId == null) null else {
        { scope.launch { deleteFeature(featureId, onSaved) } }
    }

    EditorSheet(
        title = if (isNew) "New feature" else "Edit feature",
        onDismiss = onDismiss,
        isSaving = saving,
        onDelete = onDelete,
        onSave = {
            if (name.isBlank()) {
                GrowthToasts.show("Feature name is required", true)
                return@EditorSheet
            }
            scope.launch {
                saving = true
                // Every network step shares one runCatching, so a failure at any point skips the
                // steps after it and is reported as a single save error.
                val result = runCatching {
                    val body = SJ.of(mapOf(
                        "name" to name.trim(),
                        "what_it_does" to whatItDoes.trim(),
                        "problems_solved" to problems.trim(),
                        "product_id" to productId,
                    ))
                    val savedId = if (featureId == null) {
                        // For a new feature, the id comes from the create response and is then
                        // used for its link rows.
                        ProductsApi.create("features", body).get("id").str
                    } else {
                        ProductsApi.update("features", mapOf("id" to "eq.$featureId"), body)
                        featureId
                    }
                    // Links are replaced wholesale: delete the old ones, then insert the current selection.
                    ProductsApi.delete("feature_personas", mapOf("feature_id" to "eq.$savedId"))
                    ProductsApi.delete("feature_company_segments", mapOf("feature_id" to "eq.$savedId"))
                    // When the selection is empty, no insert is made, so clearing every persona
                    // leaves only the deletion above; otherwise all rows go in one create call
                    // through the vararg.
                    if (personaIds.isNotEmpty()) {
                        ProductsApi.create(
                            "feature_personas",
                            *personaIds.map { SJ.of(mapOf("feature_id" to savedId, "persona_id" to it)) }.toTypedArray(),
                        )
                    }
                    if (segmentIds.isNotEmpty()) {
                        ProductsApi.create(
                            "feature_company_segments",
                            *segmentIds.map { SJ.of(mapOf("feature_id" to savedId, "company_profile_id" to it)) }.toTypedArray(),
                        )
                    }
                }
                saving = false
                result.onSuccess {
                    // Same ordering as the product editor: reload first, then close, and the sheet
                    // stays open on failure.
                    GrowthToasts.show(if (feature == null) "Feature created" else "Feature updated", false)
                    onSaved()
                    onDismiss()
                }.onFailure {
                    GrowthToasts.show("Couldn't save: ${it.message}", true)
                }
            }
        },
    ) {
        LabeledField("Name", name, "e.g. LinkedIn analytics sync") { name = it }
        LabeledField(
            "What it does", whatItDoes, "What does this feature actually do?",
            singleLine = false,
        ) { whatItDoes = it }
        LabeledField(
            "Problems solved", problems, "What problems does this solve for the customer?",
            singleLine = false,
        ) { problems = it }
        // Each toggle assigns a new set instead of mutating one, which is what lets the state
        // change trigger recomposition.
        MultiPick("Personas", "persona", personaIds, personas.value) { id -> personaIds = personaIds.toggledSet(id) }
        MultiPick("Company segments", "segment", segmentIds, segments.value) { id -> segmentIds = segmentIds.toggledSet(id) }
    }
}

/**
 * Returns a new set with v removed if present or added if absent; for example, {a, b} toggled with
 * b gives {a}, and {a} toggled with c gives {a, c}.
 */
fun <T> Set<T>.toggledSet(v: T): Set<T> =
    if (contains(v)) (this - v) else (this + v)

/**
 * Shows the chosen option labels in a tappable field that opens a GlassPicker; each pick is
 * reported through onToggle, and the caller owns the selected set.
 */
@Composable
fun MultiPick(
    label: String,
    noun: String,
    selected: Set<String>,
    options: List<PickerOption>,
    onToggle: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
        // Trigger row with the picker popover anchored in the same box.
        Box {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.field, ContinuousShape(12.dp))
                    .tap { expanded = true }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Labels follow the order of options, not the order of selection, and a selected
                // id with no matching option is not shown.
                val chosen = options.filter { it.id in selected }.map { it.label }
                // With nothing chosen, it shows a dimmed placeholder built from the label, such as
                // "Search personas…", and longer selections are cut to two lines.
                Text(
                    text = chosen.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "Search ${label.lowercase()}…",
                    style = Type.sans(15.sp, color = Palette.ink.copy(alpha = if (chosen.isEmpty()) 0.4f else 1f)),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconView(Icon.chevronDown, 12.dp, tint = Palette.ink.copy(alpha = 0.5f))
            }
            // Dismissing the picker collapses it, and each selection forwards only the option's id
            // to onToggle.
            GlassPicker(
                expanded, { expanded = false },
                options, selected, true,
                noun, true,
                onSelect = { onToggle(it.id) },
            )
        }
    }
}
