/*
 * Builds a sequence picker from the caller's sequence list, storing the chosen id in caller-owned
 * state and showing the current choice through SequenceLabel.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.PickerOption

@Composable
internal fun SequencePicker(
    sequencesDelegate: MutableState<List<J>>,
    sequenceIdDelegate: MutableState<String>,
) {
    InsightPicker(
        options = listOf(PickerOption("", "Any sequence")) + sequencesDelegate.value.map { sequence ->
            PickerOption(sequence.get("id").str, sequence.get("name").str)
        },
        value = sequenceIdDelegate.value,
        label = "sequence",
        null,
        onValueChange = remember<(String) -> Unit> { { sequenceIdDelegate.value = it } },
    ) { SequenceLabel(sequencesDelegate, sequenceIdDelegate) }
}
