/*
 * Deletes the persona at rid on the server, then calls onSaved.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun deleteIcpPersona(rid: String, onSaved: () -> Unit) {
    // A failure says so; onSaved runs either way.
    runCatching { SettingsHTTP.delete("/api/icp/personas/$rid") }
        .onFailure { if (it !is CancellationException) GrowthToasts.show("Couldn't delete the persona", error = true) }
    onSaved()
}
