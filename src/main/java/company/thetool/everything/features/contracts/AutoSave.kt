/*
 * Pairs a nullable coroutine Job with a status text kept in Compose state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

internal class AutoSave {
    var job: Job? = null
    /**
     * Assigning status recomposes any composable that reads it.
     */
    var status by mutableStateOf("Changes save automatically")
}
