package company.thetool.everything.features.settings

/** Approves the user request identified by the request's "id" field. */
suspend fun approveUserRequest(store: UsersStore, req: SJ) {
    // The true flag selects approval; rejectUserRequest makes the same call with false.
    store.respond(req.get("id").str, true)
}
