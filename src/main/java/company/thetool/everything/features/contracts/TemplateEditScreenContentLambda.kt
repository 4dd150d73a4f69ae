/*
 * Wraps the template editor's inputs and callbacks in an object that Compose can call as a
 * composable lambda, forwarding everything to templateEditScreenContent.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composer

/** Composable lambda for the contract template editor body. */
class TemplateEditScreenContentLambda(
    val isZone: Boolean,
    val fields: List<TField>,
    val pageList: List<Int>,
    val selectedId: String?,
    val title: String,
    val onSelect: (TField) -> Unit,
    val onMove: (TField) -> Unit,
    val onResize: (Any?, Any?) -> Unit,
    val onSheet: (TField) -> Unit,
    val onAddZone: (Any?) -> Unit,
    val onDismiss: () -> Unit,
    val mask: Int,
    val mask1: Int
) : (Composer, Int) -> Unit {
    /**
     * Only composer and changed vary between calls; every other argument is fixed when the object
     * is built.
     */
    override fun invoke(
        composer: Composer,
        changed: Int
    ) = templateEditScreenContent(
        isZone, fields, pageList, selectedId, title, onSelect, onMove, onResize, onSheet, onAddZone, onDismiss,
        mask, mask1, composer, changed)
}
