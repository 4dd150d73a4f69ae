package company.thetool.everything.features.agent

/** Sign-in action of the setup card. */
private suspend fun setupCardSignIn(store: AgentChatStore) {
    // The card adds nothing of its own; the store handles sign-in.
    store.requestSignIn()
}
