/*
 * Telecom calls into this service to create the app's calls. For each outgoing or incoming request
 * it builds a CallConnection, puts it in the dialing or ringing state, and hands it to CallEngine
 * before returning it to the system. A failed creation is only reported to CallEngine. The number
 * comes from the "everything.number" extra, then the request address, and is an empty string when
 * both are missing.
 */
package company.thetool.everything.features.calls

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class CallConnectionService : ConnectionService() {
    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val extras = request.extras
        val number = extras?.getString("everything.number")
            ?: request.address?.schemeSpecificPart
            ?: ""
        val name = extras?.getString("everything.name")
        val connection = CallConnection(applicationContext, number, name)
        connection.setDialing()
        CallEngine.onOutgoingConnection(connection)
        return connection
    }

    override fun onCreateOutgoingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        CallEngine.onOutgoingConnectionFailed()
    }

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val extras = request.extras
        // Incoming-call extras may be nested under EXTRA_INCOMING_CALL_EXTRAS. When that bundle is
        // absent, the top-level request extras are read instead.
        val bundle = extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
            ?: request.extras
        val number = bundle?.getString("everything.number")
            ?: request.address?.schemeSpecificPart
            ?: ""
        val name = bundle?.getString("everything.name")
        val connection = CallConnection(applicationContext, number, name)
        connection.setRinging()
        CallEngine.onIncomingConnection(connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        CallEngine.onIncomingConnectionFailed()
    }
}
