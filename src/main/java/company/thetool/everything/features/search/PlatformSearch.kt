/*
 * Maps each search platform to the provider that runs its live search; WhatsApp is preset and
 * others can be added.
 */
package company.thetool.everything.features.search

/** Registry of live search providers per platform. */
object PlatformSearch {
    private val providers = mutableMapOf<SearchPlatform, PlatformSearchProvider>(
        SearchPlatform.WhatsApp to WhatsAppGroupsSearch,
    )

    /**
     * Returns null when no provider is registered for the platform.
     */
    fun provider(platform: SearchPlatform): PlatformSearchProvider? = providers[platform]

    /**
     * Replaces any provider already set for that platform.
     */
    fun register(platform: SearchPlatform, provider: PlatformSearchProvider) {
        providers[platform] = provider
    }
}
