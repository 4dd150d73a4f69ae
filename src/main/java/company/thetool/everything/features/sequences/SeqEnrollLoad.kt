/*
 * Fetches pickable contacts and the sequence's root steps concurrently in the caller's scope.
 * Contacts are published first, so the loading flag clears before the steps arrive.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Lädt auswählbare Kontakte und Sequenz-Stufen parallel und prüft, ob eine automatische Stufe einen Typ aus [SeqSteps.ownExtension] hat. */
internal suspend fun CoroutineScope.loadSeqEnrollData(
    sequenceId: String,
    contacts: MutableState<List<SeqPickContact>>,
    loading: MutableState<Boolean>,
    steps: MutableState<List<SeqStep>>,
    needsOwnExtension: MutableState<Boolean>,
) {
    // A failed fetch becomes an empty list instead of throwing, so one failure leaves the other
    // load running.
    val loadContacts = async { runCatching { SeqService.pickContacts() }.getOrElse { emptyList() } }
    val loadSteps = async { runCatching { SeqService.rootSteps(sequenceId) }.getOrElse { emptyList() } }
    contacts.value = loadContacts.await()
    // Loading ends once contacts are in, while steps may still be pending.
    loading.value = false
    steps.value = loadSteps.await()
    // For example, one automatic step whose type is in ownExtension sets the flag to true, and
    // with no steps it is false.
    needsOwnExtension.value = steps.value.any { it.executionMode == "automatic" && it.stepType in SeqSteps.ownExtension }
}
