/*
 * Appends a new route rule to the current routes and saves the combined list through saveRoutes.
 * Only when that save reports success is the add-route form closed and its fields cleared, with
 * the event choice set back to "*".
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

@Suppress("LongParameterList")
suspend fun addRouteAndSave(
    rule: Map<String, Any?>,
    routes: List<SJ>,
    model: AppsModel,
    installId: String,
    hook: SJ,
    adding: MutableState<Boolean>,
    eventChoice: MutableState<String>,
    customEvents: MutableState<String>,
    customer: MutableState<String>,
    channelId: MutableState<String>,
) {
    // The new rule is added after the existing routes, so it ends up last in the saved list.
    val next = routesJson(routes) + rule
    // Reset the add-route form only once the save went through
    if (saveRoutes(model, installId, hook, next)) {
        adding.value = false
        eventChoice.value = "*"
        customEvents.value = ""
        customer.value = ""
        channelId.value = ""
    }
}
