/*
 * Binds the exclusions tag list to a FormTags input and writes each edited list back into the
 * state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpCompanyEditorExclusionsField(exclusions: MutableState<List<String>>) {
    FormTags("Who to leave out", exclusions.value) { exclusions.value = it }
}
