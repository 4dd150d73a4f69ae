/*
 * Creates a named, colored status, and onPick gets its id only on a non-null result.
 */
package company.thetool.everything.features.inbox

private suspend fun createStatusWithColor(name: String, color: String, onPick: (String) -> Unit) {
    InboxStatusBook.create(name, color)?.let { onPick(it.id) }
}
