/*
 * Deletes the stored product whose id matches, then shows a toast with the result. The in-memory
 * lists are only refreshed when the delete throws, by a full reload through loadProducts.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun productsScreenDeleteAction(
    p: ProductRow,
    products: MutableState<List<ProductRow>>,
    features: MutableState<List<SJ>>,
    selectedProduct: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    try {
        Db.from("products").delete().eq("id", p.id).execute()
        GrowthToasts.show("Product deleted")
    } catch (e: Exception) {
        GrowthToasts.show("Failed to delete product", true)
        // Reload only after a failure, so the list matches what is stored.
        loadProducts(products, features, selectedProduct, loaded)
    }
}
