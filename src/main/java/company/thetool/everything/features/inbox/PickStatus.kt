/*
 * Creates a status called name and passes its id to onPick, unless creation returned null.
 */
package company.thetool.everything.features.inbox

private suspend fun pickStatus(name: String, onPick: (String) -> Unit) {
    val option = InboxStatusBook.create(name = name)
    if (option != null) onPick(option.id)
}
