/*
 * Writes the results of two JSON requests into Compose states that the caller owns; invoke
 * suspends until both requests have been awaited.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads sequences and tags concurrently; a failed request leaves an empty list.
internal class GoalFormSheetLoad(
    private val sequencesState: MutableState<List<J>>,
    private val tagsState: MutableState<List<J>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val sequences = scope.async { runCatching { InsightService.json("/api/sequences") }.getOrNull() }
        val tags = scope.async { runCatching { InsightService.json("/api/tags") }.getOrNull() }
        sequencesState.value = sequences.await()?.array ?: emptyList()
        // The tags endpoint wraps its array under a "tags" field, while the sequences body is read
        // as the array itself.
        tagsState.value = tags.await()?.get("tags")?.array ?: emptyList()
    }
}
