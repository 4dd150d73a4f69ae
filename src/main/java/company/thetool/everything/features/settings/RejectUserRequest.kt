package company.thetool.everything.features.settings

/** Rejects the user request identified by the request's "id" field. */
suspend fun rejectUserRequest(store: UsersStore, req: SJ) {
    // The false flag selects rejection; keep the id lookup matching approveUserRequest.
    store.respond(req.get("id").str, false)
}
