package company.thetool.everything.features.agent

/** Asks the store to start sign-in from an agent run error. */
suspend fun requestSignInFromRun(store: AgentChatStore) {
    // Suspends until requestSignIn returns; any exception it throws reaches the caller.
    store.requestSignIn()
}
