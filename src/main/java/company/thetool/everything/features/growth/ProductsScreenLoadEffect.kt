/*
 * Runs the first load by handing the four shared state holders unchanged to loadProducts and doing
 * nothing else.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

internal suspend fun productsScreenLoadEffect(
    products: MutableState<List<ProductRow>>,
    features: MutableState<List<SJ>>,
    selectedProduct: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    loadProducts(products, features, selectedProduct, loaded)
}
