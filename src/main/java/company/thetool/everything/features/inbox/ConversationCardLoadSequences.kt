/*
 * Fetches the active sequences from InboxQuick and stores them in the given state through
 * setSequences.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.PickerOption

/** Loads active sequences. */
internal suspend fun loadSequences(
    sequences: MutableState<List<PickerOption>>,
) {
    val list = InboxQuick.activeSequences()
    return setSequences(sequences, list)
}
