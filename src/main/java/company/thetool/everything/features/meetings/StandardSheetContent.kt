/*
 * Shows MtgMeetingTypeForm with a null first argument and the current base pair. One callback
 * clears the creating flag; the other inserts the returned link into the shared list.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StandardSheetContent(
    private val base: MutableState<Pair<String, String>?>,
    private val creating: MutableState<Boolean>,
    private val links: MutableState<List<MtgBookingLink>?>,
) {

    @Composable
    operator fun invoke(standardSheet: ColumnScope) {
        val b = base.value
        MtgMeetingTypeForm(null, b, { creating.value = false },
            { fresh -> val ls = links.value
                links.value = listOf(fresh) + (ls ?: emptyList()) })
    }
}
