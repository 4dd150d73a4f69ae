/*
 * Wraps recordBriefCardOnRun as a Function0, so a run can be started from a no-argument callback.
 * The constructor captures the scope, the empty flag, base, entity, entityId, key, and the Compose
 * states for status, content, run id, generation time and records, and invoke returns whatever
 * that call returns.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class BriefCardRunAction(
    val scope: CoroutineScope,
    val empty: Boolean,
    val base: String,
    val entity: String,
    val entityId: String,
    val status: MutableState<String?>,
    val key: String,
    val content: MutableState<String?>,
    val runId: MutableState<String?>,
    val generatedAt: MutableState<Instant?>,
    val records: MutableState<List<JsonObject>>
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Passes every captured value through unchanged, so the run action needs no arguments at
        // click time.
        return recordBriefCardOnRun(scope, empty, base, entity, entityId, status, key, content, runId, generatedAt, records)
    }
}
