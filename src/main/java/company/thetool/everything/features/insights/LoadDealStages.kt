package company.thetool.everything.features.insights

/** The deal stages from the API, or an empty list when the request fails. */
internal suspend fun loadDealStages(): List<J> = runCatching {
    // A failed request or unreadable response gives an empty list instead of throwing.
    InsightService.json("/api/deal-stages").array
}.getOrDefault(emptyList())
