/*
 * Edits technologies as free-form tags, each change replacing the whole list in the caller's
 * state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpCompanyEditorTechField(tech: MutableState<List<String>>) {
    FormTags(
        placeholder = "e.g. Salesforce",
        tags = tech.value,
        onChange = { tech.value = it },
    )
}
