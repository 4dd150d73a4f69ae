/*
 * Edits pain points as free-form tags, replacing the whole list in the caller's state on every
 * change.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpPersonaPainsField(pains: MutableState<List<String>>) {
    FormTags(
        placeholder = "Add a pain point",
        tags = pains.value,
        onChange = { pains.value = it },
    )
}
