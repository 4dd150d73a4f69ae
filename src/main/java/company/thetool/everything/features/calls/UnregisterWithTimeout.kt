/*
 * Runs UnregisterFetch but gives up after five seconds, ignoring the timeout result.
 */
package company.thetool.everything.features.calls

import kotlinx.coroutines.withTimeoutOrNull

internal class UnregisterWithTimeout(private val fcm: String) {
    suspend fun execute() {
        withTimeoutOrNull(5_000) { UnregisterFetch(fcm).execute() }
    }
}
