/*
 * Holds a fixed catalogue of component kinds, each keyed by a string value and carrying labels, a
 * hex color, an icon and help text. info matches a value exactly and falls back to the generic
 * block entry when nothing matches.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.ui.kit.Icon

/**
 * Component kinds — labels, colors, icons + measurement help.
 */
object ComponentTypes {
    /**
     * A single catalogue entry. value is the lookup key, label is the short name and long is the
     * expanded one.
     */
    data class Info(
        val value: String,
        val label: String,
        val long: String,
        /** Type color as a hex string. */
        val color: String,
        val icon: Icon,
        val help: String,
    )

    /**
     * The order matters because info falls back by position. Index 9 must stay the block entry, so
     * adding or removing an entry before it changes the fallback. Values should stay unique, since
     * info returns the first match: info("cta") gives the third entry, while an unknown value
     * gives block.
     */
    val all = listOf(
        Info("subject_line", "Subject Line", "Subject Line + First Line", "#9bbbd4", Icon.eye, "Measured by open rate"),
        Info("value_prop", "Value Prop", "Value Proposition", "#BCD2CA", Icon.sparkles, "Measured by clicks, replies & duplicate opens"),
        Info("cta", "CTA", "Call to Action", "#b0b0b0", Icon.target, "Measured by replies & meetings booked"),
        Info("intro", "Intro", "Intro", "#e0c3a3", Icon.sparkles, "Friendly opener that sets the tone"),
        Info("signature", "Signature", "Signature", "#d4a3c3", Icon.edit, "Sign-off block reused across emails"),
        Info("pain_point", "Pain Point", "Pain Point", "#d4a3a3", Icon.warning, "Frames the problem your product solves"),
        Info("social_proof", "Social Proof", "Social Proof", "#a3c3d4", Icon.star, "Customer logos, stats, or testimonials"),
        Info("question", "Question", "Question", "#c3a3d4", Icon.info, "Open question that invites a reply"),
        Info("closer", "Closer", "Closer", "#a3d4c3", Icon.check, "Final nudge before the signature"),
        Info("block", "Block", "Block", "#c0c0c0", Icon.grid, "Reusable block of copy"),
        Info("pitch_opener", "Pitch · Opener", "Pitch · Opener", "#a3d4d4", Icon.phone, "Opening line / hook for a cold call"),
        Info("pitch_value_prop", "Pitch · Value Prop", "Pitch · Value Prop", "#a3d4c0", Icon.phone, "Value proposition delivered on a cold call"),
        Info("pitch_close", "Pitch · Close", "Pitch · Close", "#9bc4d4", Icon.phone, "Closing line / ask at the end of a cold call"),
    )

    /** Unknown values fall back to the generic "block" entry. */
    fun info(value: String): Info = all.firstOrNull { it.value == value } ?: all[9]
}
