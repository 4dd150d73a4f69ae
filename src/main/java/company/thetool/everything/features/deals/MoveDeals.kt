package company.thetool.everything.features.deals

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Each write is (deal id, target stage, sort order); all updates run concurrently.
internal suspend fun CoroutineScope.moveDeals(
    writes: List<Triple<String, String, Int>>,
) {
    // Taken once before launching, so every deal in this batch gets the same updated_at.
    val now = Instant.now().toString()
    writes.map { (id, stage, order) ->
        async { moveDealUpdate(stage, order, now, id) }
    }.awaitAll()
}
