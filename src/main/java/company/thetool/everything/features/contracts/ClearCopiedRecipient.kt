package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Clears [copiedState] after two seconds unless another recipient was copied meanwhile. */
internal suspend fun clearCopiedRecipient(
    recipientId: String,
    copiedState: MutableState<String?>,
) {
    // If the coroutine is cancelled during this wait, copiedState keeps its value.
    delay(2_000)
    if (copiedState.value == recipientId) {
        copiedState.value = null
    }
}
