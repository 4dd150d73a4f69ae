package company.thetool.everything.features.settings

/** The levels below the event type at which an event's switches can be set. */
object NotifPrefScope {
    const val CHANNEL = "channel"
    const val ACCOUNT = "account"

    /** The channels the per-channel rows list, in the catalog's order. */
    val channels: List<String> get() = NotifCatalog.channels

    fun hasChannel(scopes: List<String>): Boolean = CHANNEL in scopes

    fun hasAccount(scopes: List<String>): Boolean = ACCOUNT in scopes
}

/** The event's description as the rows show it. */
val NotifEvent.detail: String get() = description

/** An event that fans out on channels can be set per channel and per connected account. */
val NotifEvent.scopes: List<String>
    get() = if (channels.isEmpty()) emptyList() else listOf(NotifPrefScope.CHANNEL, NotifPrefScope.ACCOUNT)

/** Whether the delivery layer can produce [delivery] for [event]; other switches stay off. */
fun NotifCatalog.available(event: NotifEvent, delivery: String): Boolean = delivery in event.supports
