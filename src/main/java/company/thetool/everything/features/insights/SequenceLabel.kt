/*
 * Shows the name of the first sequence whose id text equals the selected id, falling back to "Any
 * sequence" when nothing matches, including the empty id.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SequenceLabel(
    sequencesDelegate: MutableState<List<J>>,
    sequenceIdDelegate: MutableState<String>,
) {
    InsightMenuLabel(
        text = sequencesDelegate.value.firstOrNull { sequence -> sequence.get("id").text == sequenceIdDelegate.value }?.get("name")?.text
                ?: "Any sequence",
        value = true,
        trailingMenu = true,
    )
}
