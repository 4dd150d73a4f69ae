/*
 * Hangs up the call as soon as a realtime change carries a status listed in CallEngine.terminal.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.data.Realtime
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonPrimitive

internal object TerminalStatusCollector : FlowCollector<Realtime.Change> {
    override suspend fun emit(value: Realtime.Change) {
        // A missing record, a missing status or a non-primitive status gives null, and the change
        // is ignored.
        val status = (value.record?.get("status") as? JsonPrimitive)?.content
        if (status != null && status in CallEngine.terminal) CallEngine.hangUp()
    }
}
