/*
 * Builds a tag picker from the caller's tag list, with each tag shown with a tag icon, stores the
 * chosen id in caller-owned state, and shows the current choice through TagLabel.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption

@Composable
internal fun TagPicker(
    tagsDelegate: MutableState<List<J>>,
    tagIdDelegate: MutableState<String>,
) {
    InsightPicker(
        options = listOf(PickerOption("", "Any tag")) + tagsDelegate.value.map { tag ->
            PickerOption(tag.get("id").str, tag.get("name").str, icon = Icon.tag)
        },
        value = tagIdDelegate.value,
        label = "tag",
        null,
        onValueChange = remember<(String) -> Unit> { { tagIdDelegate.value = it } },
    ) { TagLabel(tagsDelegate, tagIdDelegate) }
}
