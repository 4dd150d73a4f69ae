/*
 * Suspends while the model loads apps, returning whatever load returns.
 */
package company.thetool.everything.features.settings

internal suspend fun loadApps(model: AppsModel) = model.load()
