package company.thetool.everything.features.calls

import kotlinx.coroutines.CoroutineScope

/** Call this number straight from the detail view. */
internal class CallDetailCallAction(private val party: CallEngine.Party) : suspend (CoroutineScope) -> Unit {
    /**
     * Dials the party through CallEngine; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        CallEngine.call(party)
    }
}
