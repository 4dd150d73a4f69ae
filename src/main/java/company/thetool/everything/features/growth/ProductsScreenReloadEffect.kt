/*
 * Has the same body as the first-load effect, forwarding the identical state holders to
 * loadProducts as a separate entry point for reloads.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

internal suspend fun productsScreenReloadEffect(
    products: MutableState<List<ProductRow>>,
    features: MutableState<List<SJ>>,
    selectedProduct: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    loadProducts(products, features, selectedProduct, loaded)
}
