/*
 * A day and time range, with a map form for JSON payloads.
 */
package company.thetool.everything.features.settings

internal data class Slot(val day: Int, val start: String, val end: String) {
    val json: Map<String, Any>
        get() = mapOf("day" to day, "start" to start, "end" to end)
}
