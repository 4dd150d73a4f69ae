/*
 * Reorders statuses by id, dropping empty ids before the list reaches the book.
 */
package company.thetool.everything.features.inbox

private suspend fun reorderStatuses(ids: List<String>) {
    val real = ids.filter { it.isNotEmpty() }
    InboxStatusBook.reorder(real)
}
