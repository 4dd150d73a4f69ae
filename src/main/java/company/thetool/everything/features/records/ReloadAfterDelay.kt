/*
 * Waits 800 ms, then reloads; cancelling the job during the wait skips the load.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.delay

internal suspend fun RecordDetailModel.reloadAfterDelay() { delay(800); load() }
