/*
 * Bridges a mutable list of durations to MtgDurationPicker, writing each list the picker reports
 * straight back into the state.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MtgDurationPickerSection(durations: MutableState<List<Int>>) {
    MtgDurationPicker(durations.value, { durations.value = it })
}
