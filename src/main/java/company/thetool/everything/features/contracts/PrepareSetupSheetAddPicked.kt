package company.thetool.everything.features.contracts

// Add a prepare-setup entry from a picked record + chosen email address.
internal suspend fun addSetupPicked(onAdd: suspend (recipientName: String, recipientEmail: String) -> Unit, record: CPickedRecord, email: String) {
    // Takes the name from the record but the email from the caller.
    onAdd(record.name, email)
}
