/*
 * A file-private suspending helper that delegates channel loading to the model.
 */
package company.thetool.everything.features.settings

private suspend fun loadChannels(model: AppsModel) = model.loadChannels()
