/*
 * Holds the notification settings catalog: delivery switches, the channels events can fan out on,
 * display groups and labels, and the event list. It also works out the switches a scope shows.
 * resolve starts from an event's defaults, lays the matching saved rows over them from the
 * event-wide row down to the account row, then forces off any delivery the event does not support.
 * inherited runs resolve again without the scope's own row and with the scope widened one level,
 * giving what the scope would fall back to.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset

/**
 * Notification catalog.
 */
object NotifCatalog {

    /**
     * Wildcard for a row's channel or account. NotifPrefRow fills a missing channel or account_id
     * with it, so a row with both set to ALL is the event-wide layer.
     */
    const val ALL = "*"

    /**
     * The order here is the grid order. It is also the only set of keys that NotifPrefRow reads
     * from JSON and that resolve forces off. d builds its maps from the same four keys separately,
     * so a new delivery must be added there too.
     */
    val deliveries: List<String> = listOf("bell", "toast", "sound", "push")

    /**
     * Keyed by the entries of deliveries.
     */
    val labels: Map<String, String> = mapOf(
        "bell" to "In-app",
        "toast" to "Popup",
        "sound" to "Sound",
        "push" to "System",
    )

    /** Channels events can fan out on. */
    val channels: List<String> = listOf(
        "email", "linkedin", "x", "reddit",
        "whatsapp", "sms", "imessage",
        "slack", "chat",
    )

    /**
     * Keyed by the entries of channels, the only values normalize can return.
     */
    val channelLabels: Map<String, String> = mapOf(
        "email" to "Email",
        "linkedin" to "LinkedIn",
        "x" to "X",
        "reddit" to "Reddit",
        "whatsapp" to "WhatsApp",
        "sms" to "SMS",
        "imessage" to "iMessage",
        "slack" to "Slack",
        "chat" to "Website chat",
    )

    /**
     * Every event below names one of these four groups.
     */
    val groups: List<String> = listOf(
        "Messages", "Email tracking", "Mentions and activity", "System",
    )

    /**
     * Object properties initialize in declaration order, and this list reads deliveries and
     * channels, so those must stay declared above it. In every entry here, defaults only turns on
     * switches that are listed in supports.
     */
    val events: List<NotifEvent> = listOf(
        NotifEvent(
            key = "message.received",
            label = "New message",
            description = "Someone replies or writes to you on any connected channel.",
            group = "Messages",
            channels = channels,
            supports = listOf("toast", "sound"),
            defaults = d(toast = true, sound = true),
        ),
        NotifEvent(
            key = "email.opened",
            label = "Email opened",
            description = "Someone opens an email you sent. Fires on every open, not just the first.",
            group = "Email tracking",
            channels = listOf("email"),
            supports = deliveries,
            defaults = d(bell = true, toast = true),
        ),
        NotifEvent(
            key = "email.clicked",
            label = "Link clicked",
            description = "Someone clicks a link in an email you sent.",
            group = "Email tracking",
            channels = listOf("email"),
            supports = deliveries,
            defaults = d(bell = true, toast = true, sound = true),
        ),
        NotifEvent(
            key = "mention",
            label = "@mentions",
            description = "Someone mentions you in a doc, a comment, or a chat message.",
            group = "Mentions and activity",
            channels = emptyList(),
            supports = listOf("bell", "push"),
            defaults = d(bell = true),
        ),
        NotifEvent(
            key = "chat.message",
            label = "Team chat",
            description = "Messages and DMs in the in-app messaging space.",
            group = "Messages",
            channels = emptyList(),
            supports = listOf("toast", "sound"),
            defaults = d(toast = true, sound = true),
        ),
        NotifEvent(
            key = "social.engagement",
            label = "Post engagement",
            description = "Reactions and comments on your LinkedIn and X posts.",
            group = "Mentions and activity",
            channels = listOf("linkedin", "x"),
            supports = listOf("bell", "push"),
            defaults = d(bell = true),
        ),
        NotifEvent(
            key = "sequence.failed",
            label = "Sequence problems",
            description = "A sequence or workflow stops because of an error.",
            group = "System",
            channels = emptyList(),
            supports = listOf("bell", "push"),
            defaults = d(bell = true),
        ),
        NotifEvent(
            key = "sequence.profile_changed",
            label = "Someone in a sequence moved",
            description = "A person you are messaging changed job, changed company, or their address went dead.",
            group = "System",
            channels = emptyList(),
            supports = listOf("bell", "push"),
            defaults = d(bell = true, push = true),
        ),
        NotifEvent(
            key = "records.job_change",
            label = "Someone you own changed jobs",
            description = "A person you own moved company or changed role. Detected whenever their profile is refreshed, so it costs nothing extra to leave on.",
            group = "Mentions and activity",
            channels = emptyList(),
            supports = listOf("bell", "push"),
            defaults = d(bell = true),
        ),
        NotifEvent(
            key = "linkedin.connection_accepted",
            label = "Connection request accepted",
            description = "Someone accepts a LinkedIn connection request you sent.",
            group = "Mentions and activity",
            channels = listOf("linkedin"),
            supports = deliveries,
            defaults = d(bell = true, toast = true),
        ),
        NotifEvent(
            key = "linkedin.connection_request",
            label = "Connection request received",
            description = "Someone sends you a LinkedIn connection request. The notification carries Accept and Ignore so you can answer without leaving.",
            group = "Mentions and activity",
            channels = listOf("linkedin"),
            supports = deliveries,
            defaults = d(bell = true, toast = true),
        ),
        NotifEvent(
            key = "mailbox.disconnected",
            label = "Account disconnected",
            description = "A mailbox or integration needs reconnecting.",
            group = "System",
            channels = listOf("email"),
            supports = listOf("bell", "push"),
            defaults = d(bell = true, push = true),
        ),
        NotifEvent(
            key = "routine.finished",
            label = "Routine finished",
            description = "A scheduled routine finished running on your machine, or stopped before it could.",
            group = "System",
            channels = emptyList(),
            supports = deliveries,
            defaults = d(bell = true, toast = true),
        ),
        NotifEvent(
            key = "revenue.alert",
            label = "Revenue alerts",
            description = "A customer cancels or resumes, a trial goes quiet or is about to end, a trial card fails.",
            group = "System",
            channels = emptyList(),
            supports = listOf("bell", "push"),
            defaults = d(bell = true, push = true),
            staffOnly = true,
        ),
    )

    /**
     * Lookup used by resolve. An unknown event key gives null, and resolve then falls back to all
     * switches off.
     */
    val byKey: Map<String, NotifEvent> = events.associateBy { it.key }

    /** Line-art glyph for a delivery channel. */
    fun icon(key: String): IconAsset =
        when (key) {
            "bell" -> Icon.bell.asset
            "toast" -> Icon.message.asset
            "sound" -> SettingsIconSet.volume
            else -> SettingsIconSet.smartphone
        }

    // --- defaults and resolution ---

    private fun d(
        bell: Boolean = false,
        toast: Boolean = false,
        sound: Boolean = false,
        push: Boolean = false,
    ): Map<String, Boolean> =
        mapOf("bell" to bell, "toast" to toast, "sound" to sound, "push" to push)

    /** Maps legacy channel aliases onto catalog channels; unknown channels give null. */
    fun normalize(channel: String?): String? {
        if (channel == null) return null
        // Aliases are checked before the membership test because neither alias is in channels.
        if (channel == "linkedin_comments") return "linkedin"
        if (channel == "messages") return "imessage"
        // For example, "sms" gives "sms", and a name not in channels, such as "fax", gives null.
        return if (channel in channels) channel else null
    }

    /**
     * The switches for a scope, in the order the delivery grid shows them. Layers rules:
     * hard-coded default, then `(event, *, *)`, then `(event, ch, *)`, then
     * `(event, ch, account)`. Each layer only names the switches it changed, so a row
     * saying only `push` does not switch the others off. Switches the event cannot
     * produce are forced off last.
     */
    fun resolve(rows: List<NotifPrefRow>, s: NotifScope): Map<String, Boolean> {
        val event = byKey[s.event]
        // Copies the defaults so later layers never write into the catalog's shared map. Keys stay
        // in bell, toast, sound, push order because rows only hold those keys.
        val map = (event?.defaults ?: d()).toMutableMap()

        val applicable = rows.filter { it.eventKey == s.event }

        // If more than one row matches the same coordinates, only the first is used.
        applicable.firstOrNull { it.channel == ALL && it.accountId == ALL }?.let { apply(map, it) }

        // A null or unknown channel skips both narrower layers, so an account ID given without a
        // usable channel has no effect.
        val ch = normalize(s.channel)
        if (ch != null) {
            applicable.firstOrNull { it.channel == ch && it.accountId == ALL }?.let { apply(map, it) }
            // The account layer exists only beneath a channel. For example, with email.opened
            // defaults (bell and toast on), an event row {push: true}, an email row {toast: false}
            // and an account row {sound: true}, the result is bell on, toast off, sound on, push
            // on.
            s.accountId?.let { acct ->
                applicable.firstOrNull { it.channel == ch && it.accountId == acct }
                    ?.let { apply(map, it) }
            }
        }

        // Runs last, so no saved row can turn on a delivery the event lacks. A mention row saying
        // toast true still ends up with toast false. Unknown events skip this step.
        if (event != null) {
            for (delivery in deliveries) {
                if (delivery !in event.supports) map[delivery] = false
            }
        }
        return map
    }

    private fun apply(map: MutableMap<String, Boolean>, row: NotifPrefRow) {
        // putAll overwrites only the keys the row stored, which keeps the partial-layer rule.
        row.values?.let { map.putAll(it) }
    }

    /**
     * What the scope would show with its own row removed.
     */
    fun inherited(rows: List<NotifPrefRow>, s: NotifScope): Map<String, Boolean> {
        val ch = normalize(s.channel)
        // Widens the scope one level. An account scope becomes the channel scope, passing the
        // event and the normalized channel. A channel or event scope becomes event-only, which
        // resolves from the defaults plus the event-wide row.
        val scope = if (s.accountId != null) NotifScope(s.event, ch) else NotifScope(s.event)
        // Removes only the row at the scope's own coordinates, matched on the normalized channel,
        // so an alias like "messages" prunes the "imessage" row.
        val pruned = rows.filterNot {
            it.eventKey == s.event &&
                it.channel == (ch ?: NotifCatalog.ALL) &&
                it.accountId == (s.accountId ?: NotifCatalog.ALL)
        }
        // For (email.opened, email, acct1), the result is the defaults plus the event row plus the
        // email row. For an event-only scope, it is the bare defaults after the unsupported
        // deliveries are forced off.
        return resolve(pruned, scope)
    }
}
