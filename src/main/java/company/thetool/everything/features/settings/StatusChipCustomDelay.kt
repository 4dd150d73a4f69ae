/*
 * Sets custom to true after a 350 ms delay, unless cancelled first.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun statusChipCustomDelay(custom: MutableState<Boolean>) {
    delay(350)
    custom.value = true
}
