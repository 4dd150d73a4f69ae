package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Starts the three loads (dispositions, purposes, outcome map) in parallel,
 * stores each result as it is awaited and then clears the loading flag.
 */
internal suspend fun CoroutineScope.loadCallsSettings(
    dispositions: MutableState<List<SJ>>,
    purposes: MutableState<List<SJ>>,
    outcomeMap: MutableState<Map<String, String>>,
    loading: MutableState<Boolean>,
) {
    // All three requests start before the first await, so they run at the same time and the total
    // wait is the slowest one, not the sum.
    val disposDeferred = async { fetchDispositions() }
    val purposeDeferred = async { fetchPurposes() }
    val mapDeferred = async { fetchOutcomeMap() }

    val disposNode = disposDeferred.await()
    // A null response or a missing key leaves an empty list.
    dispositions.value = disposNode?.get("dispositions")?.array ?: emptyList()

    val purposeNode = purposeDeferred.await()
    purposes.value = purposeNode?.get("purposes")?.array ?: emptyList()

    val mapNode = mapDeferred.await()
    val mapObj = mapNode?.get("outcomeMap")?.obj ?: emptyMap<String, SJ>()
    // Entries without a text value are skipped.
    val parsed = mapObj.mapNotNull { (key, value) ->
        value.text?.let { key to it }
    }.toMap()
    outcomeMap.value = parsed

    // Cleared only after all three results have been stored.
    loading.value = false
}
