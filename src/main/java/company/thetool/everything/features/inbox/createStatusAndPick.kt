/*
 * Creates a status by name, and onPick gets the new id only when create returns non-null.
 */
package company.thetool.everything.features.inbox

internal suspend fun createStatusAndPick(name: String, onPick: (String) -> Unit) {
    InboxStatusBook.create(name)?.let { onPick(it.id) }
}
