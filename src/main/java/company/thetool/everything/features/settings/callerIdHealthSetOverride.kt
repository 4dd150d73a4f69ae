/*
 * Sends one caller-ID setting as a patch and undoes its local override if the patch returns false.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun callerIdHealthSetOverride(key: String, value: Boolean, busy: MutableState<String?>, data: MutableState<JsonNode?>, overrides: MutableState<Map<String, Boolean>>) {
    // For key "x" and true the body is {settings: {x: true}}; "settings" is the busy key.
    if (!callerIdHealthSectionPatch(busy, data, overrides, mapOf("settings" to mapOf(key to value)), "settings")) {
        // Drop the local override when the patch was not applied
        callerIdHealthSectionSetOverrides(overrides, callerIdHealthSectionGetOverrides(overrides) - key)
    }
}
