package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

suspend fun switchCustomDomainsMode(
    value: String,
    savingMode: MutableState<Boolean>,
    all: MutableState<JsonNode?>,
    loading: MutableState<Boolean>
) {
    savingMode.value = true
    // Show the new mode right away; the previous state is restored if the request fails.
    val previous = all.value
    // If nothing is loaded yet, all stays null.
    all.value = previous?.with("mode", value)
    try {
        SettingsHTTP.patch("/api/custom-domain", mapOf("mode" to value))
        domainsFetch(all, loading)
    } catch (e: Exception) {
        all.value = previous
        SettingsToaster.error(e, "Failed to switch mode")
    }
    // Reached after success and after any caught failure, so savingMode always clears.
    savingMode.value = false
}
