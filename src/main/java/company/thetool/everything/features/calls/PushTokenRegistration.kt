/*
 * Passes the given push token to CallEngine to register this device for incoming calls.
 */
package company.thetool.everything.features.calls

internal class PushTokenRegistration(private val token: String) {
    suspend fun execute() {
        CallEngine.registerForIncoming(token)
    }
}
