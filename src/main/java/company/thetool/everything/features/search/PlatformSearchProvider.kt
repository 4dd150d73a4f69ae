package company.thetool.everything.features.search

/**
 * One live platform search (e.g. WhatsApp Groups).
 */
interface PlatformSearchProvider {
    /** True when the platform is connected. */
    val connected: Boolean
    val connectHref: String

    /**
     * Live-search the platform. Returns people, companies and a message.
     */
    suspend fun search(query: String): Triple<List<PlatformRow>, List<PlatformRow>, String?>

    /** Looks up records already saved for the given rows; none by default. */
    suspend fun existing(people: List<PlatformRow>, companies: List<PlatformRow>): Map<String, SavedRecord> = emptyMap()

    /** Saves one row as a record. */
    suspend fun add(row: PlatformRow, toContact: String? = null): SavedRecord?
}
