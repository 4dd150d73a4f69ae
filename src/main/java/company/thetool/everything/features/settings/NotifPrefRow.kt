package company.thetool.everything.features.settings

/**
 * A saved preference row. Switches the row leaves out are absent from [values], so they
 * inherit from the layer beneath.
 */
class NotifPrefRow(json: JsonNode) {
    val eventKey: String = json.get("event_key").str
    /**
     * A missing channel makes the row apply to every channel.
     */
    val channel: String = json.get("channel").string ?: NotifCatalog.ALL
    val accountId: String = json.get("account_id").string ?: NotifCatalog.ALL
    val values: Map<String, Boolean> = NotifCatalog.deliveries.mapNotNull { d ->
        json.get(d).bool?.let { d to it }
    }.toMap()

    fun value(key: String): Boolean? = values[key]

    /**
     * Compares s.channel unnormalized, unlike resolve and inherited.
     */
    fun matches(s: NotifScope): Boolean =
        eventKey == s.event &&
            channel == (s.channel ?: NotifCatalog.ALL) &&
            accountId == (s.accountId ?: NotifCatalog.ALL)
}
