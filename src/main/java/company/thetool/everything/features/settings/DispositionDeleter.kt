package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.Haptic
import java.net.URLEncoder

/**
 * Delete a disposition + drop any outcome-map entry that referenced it.
 * A failed request is ignored; the local lists are updated either way.
 */
internal suspend fun deleteDisposition(
    onChange: (List<SJ>) -> Unit,
    dispositions: List<SJ>,
    onMap: (Map<String, String>) -> Unit,
    outcomeMap: Map<String, String>,
    id: String,
) {
    runCatching {
        SettingsHTTP.delete("/api/calling/dispositions?id=${URLEncoder.encode(id, "UTF-8")}")
    }
    Haptic.medium()
    // Filters the lists passed in, not the current state.
    onChange(dispositions.filter { it["id"].string != id })
    // Removes entries whose value is this id; their keys are not checked.
    onMap(outcomeMap.filterValues { it != id })
}
