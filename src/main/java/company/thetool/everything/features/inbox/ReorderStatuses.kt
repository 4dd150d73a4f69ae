package company.thetool.everything.features.inbox

/** Persist a new order of the statuses (ids, top to bottom), skipping empty ids. */
suspend fun reorderStatuses(ids: List<String>) {
    // Empty ids are dropped first, so ["a", "", "b"] persists as ["a", "b"].
    InboxStatusBook.reorder(ids.filter { it.isNotEmpty() })
}
