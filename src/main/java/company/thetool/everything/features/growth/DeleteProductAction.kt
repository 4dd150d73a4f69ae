/*
 * Callback that stores its captured row in the shared deleting state when invoked, replacing any
 * earlier value.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

class DeleteProductAction(
    private val row: ProductRow,
    private val deleting: MutableState<ProductRow?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = row
    }
}
