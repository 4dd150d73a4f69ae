package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ
import java.util.UUID

// --- JSON helpers ---

/** Text value of the node, or a fresh random UUID when it has none. */
internal fun SJ.idOr(): String = text ?: UUID.randomUUID().toString()

/** First element if the node is an array, else the node itself. */
internal fun SJ.one(): SJ = if (isArray) get(0) else this

// --- Display resolution ---

/** Resolved SLA display: label and color (custom status, then default, then key / gray) plus due hint; null without an SLA key. */
internal fun ticketSla(ticket: TicketRecord, terminal: Boolean, statuses: List<TicketSlaStatus>): TicketSlaView? {
    // With no SLA key there is nothing to show, so statuses are never consulted.
    val key = TicketSla.key(ticket.slaDueAt, terminal) ?: return null
    // A custom status with a matching value overrides the built-in default. With neither, the raw
    // key becomes the label and the colour is gray.
    val custom = statuses.find { it.value == key }
    // Default entries pair a label (first) with a colour (second).
    val def = TicketSla.defaults[key]
    return TicketSlaView(
        label = custom?.label ?: def?.first ?: key,
        color = custom?.color ?: def?.second ?: "gray",
        hint = TicketSla.hint(ticket.slaDueAt, terminal),
    )
}

/** Plain-text rendering of mention tokens: `@[Name](id)` → `@Name`. */
internal fun supportPlainMentions(s: String): String =
    Regex("@\\[([^\\]]+)\\]\\([^)]*\\)").replace(s, "@\$1")
