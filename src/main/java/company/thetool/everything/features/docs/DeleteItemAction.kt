/*
 * Adapts delete into a function object, so each call passes the captured scope, docs state and
 * given listing to delete.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class DeleteItemAction(
    private val scope: CoroutineScope,
    private val docs: MutableState<List<DocListing>>,
) : (DocListing) -> Unit {
    override fun invoke(listing: DocListing) = delete(scope, docs, listing)
}
