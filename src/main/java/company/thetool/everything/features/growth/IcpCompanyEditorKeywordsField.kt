/*
 * Binds the keywords tag list to a FormTags input and writes each edited list back into the state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpCompanyEditorKeywordsField(keywords: MutableState<List<String>>) {
    FormTags("Add a keyword", keywords.value) { keywords.value = it }
}
