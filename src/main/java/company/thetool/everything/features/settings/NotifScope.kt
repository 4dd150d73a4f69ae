package company.thetool.everything.features.settings

/**
 * Composite identifier for the notification-state matrix.
 *
 * Three dimensions express three notification-state levels:
 *
 * 1. `(event, *, *)`   — event-type level.
 * 2. `(event, ch, *)`  — channel level.
 * 3. `(event, ch, acc)` — account level.
 *
 * Wildcard matching is not implemented here; a null dimension is only
 * written as `*` in [key].
 *
 * `channel` and `accountId` are nullable to encode the three levels.
 */
data class NotifScope(
    val event: String,
    val channel: String? = null,
    val accountId: String? = null,
) {
    /**
     * For example, NotifScope("mention", "email") gives "mention|email|*"; the key is recomputed
     * on every read.
     */
    val key: String get() = "$event|${channel ?: "*"}|${accountId ?: "*"}"

    companion object {
        /** The event-type level. */
        fun event(event: String) = NotifScope(event)

        /** The channel level. */
        fun channel(event: String, channel: String) = NotifScope(event, channel)

        /** The account level. */
        fun account(event: String, channel: String, accountId: String) = NotifScope(event, channel, accountId)
    }
}
