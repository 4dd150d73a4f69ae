/*
 * Draws one selectable chip per call option in dispositions, marking the chip whose id equals the
 * stored disposition. Tapping a chip stores its id as the new disposition.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BlitzRunOptionChips(
    private val dispositions: MutableState<List<CallOption>>,
    private val disposition: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Selection compares ids, so a stored id that matches none of the options leaves every
        // chip unmarked.
        for (o in dispositions.value) OptionChip(
            o.name, disposition.blitzRunDisposition() == o.id, CallDisposition.dot(o.color),
        ) { disposition.setBlitzRunDisposition(o.id) }
    }
}

// The run's disposition state reader and writer.
private fun MutableState<String>.blitzRunDisposition(): String = value
private fun MutableState<String>.setBlitzRunDisposition(id: String) { value = id }
