/*
 * Callback that stores its captured row in editingProduct when invoked, replacing any row set
 * before.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

class EditProductAction(private val row: ProductRow, private val editingProduct: MutableState<ProductRow?>) : () -> Unit {
    override fun invoke() {
        editingProduct.value = row
    }
}
