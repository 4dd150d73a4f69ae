package company.thetool.everything.features.growth

import kotlinx.coroutines.CoroutineScope

/**
 * Effect body for the prospect results list: asks for the next page by calling [loadMore].
 */
internal class ProspectResultsLoadMore(
    private val loadMore: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used; each call runs loadMore once.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadMore()
    }
}
