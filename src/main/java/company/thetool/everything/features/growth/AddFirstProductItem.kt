/*
 * Renders an empty-state prompt inside a lazy list item; pressing its "+ Product" action sets the
 * shared creatingProduct state to true for whatever code observes it.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

class AddFirstProductItem(private val creatingProduct: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GrowthEmpty(Icon.navProducts, null, "Add your first product to start building quotes.", "+ Product" to { creatingProduct.value = true })
    }
}
