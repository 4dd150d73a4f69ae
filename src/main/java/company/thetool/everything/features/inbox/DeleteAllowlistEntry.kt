package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api

/** Server delete of one allowlist entry by id — the optimistic local
 *  removal already happened. */
internal suspend fun deleteAllowlistEntry(id: String) {
  // A failure is ignored, and the local removal is not rolled back.
  runCatching { Api.deleteJson("/api/inbox/allowlist?id=$id") }
}
