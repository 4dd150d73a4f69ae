/*
 * Works the same way as the item variant: it forwards the captured scope, home id, docs and
 * failure state with each listing to moveHome.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class MoveHomeRowAction(
    private val scope: CoroutineScope,
    private val homeId: MutableState<String>,
    private val docs: MutableState<List<DocListing>>,
    private val failure: MutableState<String?>,
) : (DocListing) -> Unit {
    override fun invoke(listing: DocListing) = moveHome(scope, homeId, docs, failure, listing)
}
