/*
 * Shows the status picker sheet while statusFor holds a conversation, and nothing while it is
 * null. Dismissing the sheet clears statusFor. Picking a status clears statusFor first, then
 * passes the scope, callback, model, conversation and chosen status to setStatus.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

private class StatusPickerContent(
  val statusFor: MutableState<InboxConversation?>,
  val onChanged: (InboxConversation) -> Unit,
  val scope: CoroutineScope,
  val model: MutableState<InboxStackModel>,
) : @Composable ColumnScope.() -> Unit {
  @Composable
  override fun invoke(cardScope: ColumnScope) {
    val conversation = selectedStatus(statusFor)
    if (conversation != null) {
      val currentStatusId = conversation.statusId
      // Remembered with no keys, so the first lambda built is kept across recompositions.
      val onDismiss = remember {
        { setStatusFor(statusFor, null) }
      }
      // Keyed on the shown conversation, so selecting another conversation rebuilds the callback
      // for it.
      val onPicked = remember(onChanged, scope, conversation) {
        { status: String ->
          onStatusPicked(conversation, statusFor, scope, onChanged, model, status)
        }
      }
      StatusPickerSheet(currentStatusId, onDismiss, onPicked)
    }
  }

  private inline fun onStatusPicked(
    conversation: InboxConversation,
    statusFor: MutableState<InboxConversation?>,
    scope: CoroutineScope,
    onChanged: (InboxConversation) -> Unit,
    model: MutableState<InboxStackModel>,
    status: String,
  ) {
    // Clearing statusFor first removes the sheet on the next recomposition, whatever setStatus
    // then does.
    setStatusFor(statusFor, null)
    setStatus(scope, onChanged, model, conversation, status)
  }
}
