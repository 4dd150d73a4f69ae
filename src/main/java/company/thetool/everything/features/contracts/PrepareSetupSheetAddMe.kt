package company.thetool.everything.features.contracts

// Add the Me entry's name and email as a prepare-setup entry.
internal suspend fun addSetupMe(onAdd: suspend (String, String) -> Unit, me: CAPI.Me) {
    // Name goes first, email second, matching onAdd's parameter order.
    onAdd(me.name, me.email)
}
