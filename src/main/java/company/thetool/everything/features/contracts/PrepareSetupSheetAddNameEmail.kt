package company.thetool.everything.features.contracts

// Add a prepare-setup entry from an explicit name + email.
internal suspend fun addSetupNameEmail(onAdd: suspend (String, String) -> Unit, name: String, email: String) {
    // Values pass through unchanged, with no trimming or empty-string check here.
    onAdd(name, email)
}
