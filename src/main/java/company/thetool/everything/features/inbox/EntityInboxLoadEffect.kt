/*
 * Suspends while passing the target and the rows and failure states unchanged to entityInboxLoad.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

internal suspend fun entityInboxLoadEffect(
  `target`: EntityTarget,
  rows: MutableState<List<InboxConversation>?>,
  failed: MutableState<String?>,
): Unit {
  entityInboxLoad(`target` = `target`, rows = rows, failed = failed)
}
