/*
 * Saves every route except the one at index i; an out-of-range i removes nothing.
 */
package company.thetool.everything.features.settings

suspend fun removeRouteAndSave(routes: List<SJ>, i: Int, model: AppsModel, installId: String, hook: SJ) {
    val list = routesJson(routes).filterIndexed { idx, _ -> idx != i }
    saveRoutes(model, installId, hook, list)
}
