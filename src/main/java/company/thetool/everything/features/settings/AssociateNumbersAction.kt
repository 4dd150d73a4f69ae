/*
 * Posts the selected phone-number ids to the A2P associate endpoint, toasts how many were
 * associated and how many failed, then clears the selection and reloads the list. The associating
 * flag stays true for the whole request.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun associateNumbers(
    associating: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    numbers: MutableState<List<SJ>>,
) {
    associating.value = true
    try {
        val result: SJ = SettingsHTTP.post(
            "/api/twilio/a2p/associate",
            mapOf("phoneNumberIds" to selected.value.toList()),
        )
        // Absent counts become zero: a reply with only associated=2 shows "2 numbers associated"
        // and no failure toast.
        val succeeded = result.get("associated").getInt() ?: 0
        val failed = result.get("failed").getInt() ?: 0
        SettingsToaster.success("$succeeded number${if (succeeded == 1) "" else "s"} associated with campaign")
        if (failed > 0) SettingsToaster.error("$failed number${if (failed == 1) "" else "s"} failed")
        selected.value = emptySet()
        loadNumbers(numbers)
    } catch (e: Exception) {
        SettingsToaster.error(e, "Failed to associate numbers")
    }
    associating.value = false
}

/** Reloads the workspace's phone numbers; a failed request keeps the list. */
internal suspend fun loadNumbers(numbers: MutableState<List<SJ>>) {
    SettingsHTTP.tryGet("/api/twilio/numbers")?.let { numbers.value = it.array }
}
