/*
 * Reloads caller-ID health data under a "refresh" busy marker.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun callerIdHealthRefresh(busy: MutableState<String?>, data: MutableState<JsonNode?>, overrides: MutableState<Map<String, Boolean>>) {
    callerIdHealthSectionSetBusy(busy, "refresh")
    // The Shaken flow calls this load with its default third argument instead.
    callerIdHealthSectionLoad(data, overrides, true)
    callerIdHealthSectionSetBusy(busy, null)
}
