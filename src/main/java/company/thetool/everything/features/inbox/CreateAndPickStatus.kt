package company.thetool.everything.features.inbox

/** Create a status named [name] and pick it if it was created. */
suspend fun createAndPickStatus(name: String, color: String, onPick: (String) -> Unit) {
    // A null result from create skips onPick, so nothing gets picked.
    InboxStatusBook.create(name, color)?.let { onPick(it.id) }
}
