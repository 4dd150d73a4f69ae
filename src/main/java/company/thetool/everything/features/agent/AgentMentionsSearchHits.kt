/*
 * Runs searchSpecHits for every spec from AgentMentions.specs() concurrently and merges the
 * results.
 */
package company.thetool.everything.features.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * awaitAll keeps spec order, so hits stay grouped by spec, and one failed search fails the whole
 * call.
 */
internal suspend fun CoroutineScope.searchHits(term: String): List<AgentMentionHit> =
    AgentMentions.specs().map { spec -> async { searchSpecHits(spec, term) } }.awaitAll().flatten()
