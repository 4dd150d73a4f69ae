/*
 * Edits the geography list as free-form tags, replacing the caller's whole list on every change.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpCompanyEditorGeographiesField(geographies: MutableState<List<String>>) {
    FormTags(
        placeholder = "Add a region or country",
        tags = geographies.value,
        onChange = { geographies.value = it },
    )
}
