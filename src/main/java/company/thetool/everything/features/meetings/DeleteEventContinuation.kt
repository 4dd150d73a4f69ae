package company.thetool.everything.features.meetings

private suspend fun deleteEventContinuation(
    ev: MtgEvent,
    store: MeetingsStore,
    id: String,
) {
    // If the server delete throws, the cache, pending set and revision stay unchanged.
    MeetingsService.deleteEvent(ev)
    // Drop the deleted event from every cached day.
    store.eventCache.toMap().forEach { (k, list) ->
        store.eventCache[k] = list.filter { it.id != id }
    }
    store.pendingDeletes.remove(id)
    store.revision++
}
