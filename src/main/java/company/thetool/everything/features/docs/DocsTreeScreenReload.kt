/*
 * Reloads the docs tree by passing the same three states straight to loadDocs.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

suspend fun docsTreeScreenReload(homeId: MutableState<String>, docs: MutableState<List<DocListing>>, failure: MutableState<String>) {
    loadDocs(homeId, docs, failure)
}
