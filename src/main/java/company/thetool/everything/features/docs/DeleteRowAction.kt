/*
 * Works the same way as the item variant: each invocation passes the captured scope, docs state
 * and listing to delete.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class DeleteRowAction(
    private val scope: CoroutineScope,
    private val docs: MutableState<List<DocListing>>,
) : (DocListing) -> Unit {
    override fun invoke(listing: DocListing) = delete(scope, docs, listing)
}
