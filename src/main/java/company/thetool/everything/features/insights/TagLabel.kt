/*
 * Shows the name of the first tag whose id text equals the selected id; with no match, including
 * the empty id, it shows "Any tag".
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TagLabel(
    tagsDelegate: MutableState<List<J>>,
    tagIdDelegate: MutableState<String>,
) {
    InsightMenuLabel(
        text = tagsDelegate.value.firstOrNull { tag -> tag.get("id").text == tagIdDelegate.value }?.get("name")?.text
                ?: "Any tag",
        value = true,
        trailingMenu = true,
    )
}
