package company.thetool.everything.features.calls

/** Places a call to the pending party. */
suspend fun callPendingParty(pending: CallEngine.Party) {
    // The second argument is always true from this function.
    CallEngine.call(pending, true)
}
