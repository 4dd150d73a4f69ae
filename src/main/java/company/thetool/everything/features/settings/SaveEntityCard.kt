/*
 * Builds an entity-card save payload from Compose state and passes it to onSave, with the saving
 * flag raised for the duration of the call.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant

internal suspend fun saveEntityCard(
    onSave: suspend (Map<String, Any?>) -> Unit,
    saving: MutableState<Boolean>,
    fields: SnapshotStateMap<String, String>,
    bank: SnapshotStateMap<String, String>,
    logo: MutableState<String?>,
) {
    saving.value = true
    val payload = linkedMapOf<String, Any?>()
    entityFields.forEach { (key, _) -> payload[key] = wsTrimmed(fields[key].orEmpty()) }
    // Bank keys are the first element of each bankFields pair plus "notes"; a key missing from
    // bank is dropped, and an empty result becomes null at bank_details.
    val bankPayload = (bankFields.map { it.first } + "notes").mapNotNull { key ->
        bank[key]?.let(::wsTrimmed)?.let { key to it }
    }.toMap()
    payload["bank_details"] = bankPayload.ifEmpty { null }
    payload["logo_url"] = logo.value?.let { wsTrimmed(it) }
    payload["updated_at"] = Instant.now().toString()
    onSave(payload)
    saving.value = false
}
