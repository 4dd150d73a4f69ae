/*
 * Suspends for 1.5 seconds, then sets the copied flag back to false.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedFlag(copied: MutableState<Boolean>) {
    delay(1_500)
    copied.value = false
}
