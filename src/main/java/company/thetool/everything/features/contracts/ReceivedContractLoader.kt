package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.JsonValue

/**
 * Suspending wrapper around [load] for the contract identified by [id],
 * filling [data] or flagging [unavailable].
 */
internal class ReceivedContractLoader(
    private val id: String,
    private val data: MutableState<JsonValue?>,
    private val unavailable: MutableState<Boolean>,
) {
    /**
     * Operator form lets an instance be called like a function; each call reruns load with the
     * same id and states.
     */
    suspend operator fun invoke() {
        load(id, data, unavailable)
    }
}
