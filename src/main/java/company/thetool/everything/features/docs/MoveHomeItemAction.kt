/*
 * Wraps moveHome as a plain callback. Each call forwards the captured scope, home id, docs and
 * failure state together with the given listing.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class MoveHomeItemAction(
    private val scope: CoroutineScope,
    private val homeId: MutableState<String>,
    private val docs: MutableState<List<DocListing>>,
    private val failure: MutableState<String?>,
) : (DocListing) -> Unit {
    override fun invoke(listing: DocListing) = moveHome(scope, homeId, docs, failure, listing)
}
