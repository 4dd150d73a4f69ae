/*
 * Clears a copied flag once 1600 milliseconds pass.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun appsCopyFieldReset(copied: MutableState<Boolean>) {
    // Cancelling the caller's coroutine here skips the reset.
    delay(1600)
    copied.value = false
}
