/*
 * Suspending extension on WCModel that only delegates to its loadChatChannels.
 */
package company.thetool.everything.features.settings

internal suspend fun WCModel.loadChatChannelsStep() {
    loadChatChannels()
}
