package company.thetool.everything.features.growth

import org.json.JSONObject

/**
 * Content type for each subreddit row. Every row shares the default (null) type; the item is still
 * looked up so an out-of-range index fails as it does for the other item lambdas.
 */
class ProspectRedditContentType(
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    /**
     * Null puts every row in one content type, so any row's layout can be reused for another.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
