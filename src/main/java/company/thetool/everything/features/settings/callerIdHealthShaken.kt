/*
 * Posts a SHAKEN/STIR registration under a "shaken" busy marker, toasting the result and reloading
 * data only on success.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun callerIdHealthShaken(busy: MutableState<String?>, data: MutableState<JsonNode?>, overrides: MutableState<Map<String, Boolean>>) {
    callerIdHealthSectionSetBusy(busy, "shaken")
    try {
        SettingsHTTP.post("/api/twilio/shaken")
        SettingsToaster.success("SHAKEN/STIR submitted to Twilio")
        callerIdHealthSectionLoad(data, overrides)
    } catch (e: Exception) {
        SettingsToaster.error(e, "Registration failed")
    }
    callerIdHealthSectionSetBusy(busy, null)
}
