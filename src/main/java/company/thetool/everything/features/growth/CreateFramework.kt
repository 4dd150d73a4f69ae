/*
 * Sends the sheet's name, summary, source and type to the frameworks endpoint and reports the
 * outcome with a toast. savingState is set before the request and cleared after it, whatever the
 * result. On success the sheet is dismissed and the new framework's id is then passed to
 * onCreated.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

internal suspend fun createFramework(
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    savingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    summaryState: MutableState<String>,
    sourceState: MutableState<String>,
    typeState: MutableState<String>,
) {
    savingState.value = true
    try {
        // The type field is sent under the "kind" key.
        val saved: SJ = SettingsHTTP.post(
            "/api/frameworks",
            mapOf(
                "name" to nameState.value,
                "summary" to summaryState.value,
                "source" to sourceState.value,
                "kind" to typeState.value,
            ),
        )
        // The response carries the new framework under "framework"
        val createdId = saved.get("framework").get("id").str
        GrowthToasts.show("Framework created")
        // Dismissal comes before onCreated.
        onDismiss()
        onCreated(createdId)
    } catch (e: Exception) {
        // Any exception, including a response without the expected id, lands here, and the sheet
        // stays open.
        GrowthToasts.show("Failed to create framework", true)
    }
    savingState.value = false
}
