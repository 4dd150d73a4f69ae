/*
 * Holds a fixed catalog of sequence step types and derives lookups from it. Each entry carries a
 * value, a label, a channel string and the mode "automatic" or "manual". byValue indexes the
 * catalog by value, and config and label read from that index. Palettes, channel pairs,
 * counterpart pairs and type sets are plain string collections, built once when the object is
 * initialised and never changed. createsTask decides by type and mode, and arms turns a node's
 * JSON config into branch arms through aiBranchChoices.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonObject

/**
 * Catalog of sequence step types and the helpers built on the step `type`:
 * labels, palettes, channels, task creation and branch arms.
 */
object SeqSteps {
    /** Fallback "Anything else" arm id for ai_step branching. */
    const val AI_ELSE = "__else"

    /**
     * Entries appear in catalog order. Values must be unique, because byValue keys on them and
     * associateBy keeps the last entry for a repeated key. Labels repeat, for example "New Email"
     * for both send_email and manual_email, so a label does not identify a type.
     */
    val all: List<SeqStepType> = listOf(
        SeqStepType("send_email", "New Email", "email", "automatic"),
        SeqStepType("manual_email", "New Email", "email", "manual"),
        SeqStepType("reply_email", "Reply Email", "email", "automatic"),
        SeqStepType("manual_reply_email", "Reply Email", "email", "manual"),
        SeqStepType("linkedin_connect", "LinkedIn Connection", "linkedin", "automatic"),
        SeqStepType("linkedin_withdraw", "Withdraw Connection", "linkedin", "automatic"),
        SeqStepType("linkedin_profile_view", "View Profile", "linkedin", "automatic"),
        SeqStepType("linkedin_message", "LinkedIn Message", "linkedin", "automatic"),
        SeqStepType("linkedin_inmail", "LinkedIn InMail", "linkedin", "manual"),
        SeqStepType("linkedin_voice_note", "LinkedIn Voice Note", "linkedin", "automatic"),
        SeqStepType("linkedin_video", "LinkedIn Video", "linkedin", "automatic"),
        SeqStepType("linkedin_post", "LinkedIn Post", "linkedin", "manual"),
        SeqStepType("linkedin_post_comment", "Comment on Post", "linkedin", "manual"),
        SeqStepType("linkedin_post_react", "React to Post", "linkedin", "manual"),
        SeqStepType("x_dm", "X Message (DM)", "x", "automatic"),
        SeqStepType("x_follow", "X Follow", "x", "automatic"),
        SeqStepType("x_post", "X Post", "x", "manual"),
        SeqStepType("x_post_reply", "Reply to X Post", "x", "manual"),
        SeqStepType("x_post_like", "Like X Post", "x", "manual"),
        SeqStepType("x_post_repost", "Repost on X", "x", "manual"),
        SeqStepType("reddit_dm", "Reddit Message (PM)", "reddit", "manual"),
        SeqStepType("reddit_post", "Reddit Post", "reddit", "manual"),
        SeqStepType("reddit_comment", "Comment on Post", "reddit", "manual"),
        SeqStepType("reddit_upvote", "Upvote Post", "reddit", "manual"),
        SeqStepType("send_whatsapp", "WhatsApp Message", "whatsapp", "automatic"),
        SeqStepType("manual_whatsapp", "WhatsApp Message", "whatsapp", "manual"),
        SeqStepType("whatsapp_voice_note", "WhatsApp Voice Note", "whatsapp", "manual"),
        SeqStepType("whatsapp_video", "WhatsApp Video", "whatsapp", "manual"),
        SeqStepType("send_sms", "Send SMS", "phone", "automatic"),
        SeqStepType("send_message", "Send iMessage/SMS", "phone", "automatic"),
        SeqStepType("call", "Call", "phone", "manual"),
        SeqStepType("custom", "Custom Task", "other", "manual"),
        SeqStepType("delay", "Wait / Delay", "other", "automatic"),
        SeqStepType("ai_step", "Ask the Agent", "other", "automatic"),
        SeqStepType("condition", "Condition", "other", "automatic"),
    )

    /**
     * This is built from all when the object is initialised, so all must stay declared above it.
     */
    val byValue: Map<String, SeqStepType> = all.associateBy { it.value }

    /**
     * Returns null for any type not in the catalog.
     */
    fun config(type: String): SeqStepType? = byValue[type]

    /** Display label for a step type; a non-blank override wins. */
    fun label(type: String, override: String? = null): String {
        // The override is trimmed first, so "  Intro  " shows as "Intro" while an all-space
        // override falls through to the catalog label; an unknown type with no override comes back
        // as its raw type string.
        val o = override?.trim()
        if (!o.isNullOrEmpty()) return o
        return byValue[type]?.label ?: type
    }

    /** Step types addable to the outreach canvas. */
    val outreachPalette: List<String> = listOf(
        "send_email", "reply_email", "linkedin_connect", "linkedin_withdraw", "linkedin_profile_view", "linkedin_message",
        "linkedin_voice_note", "linkedin_video", "linkedin_post_comment", "linkedin_post_react", "x_dm", "x_follow",
        "x_post_reply", "x_post_like", "x_post_repost", "reddit_dm", "reddit_comment", "reddit_upvote", "send_whatsapp", "whatsapp_voice_note",
        "whatsapp_video", "send_message", "send_sms", "call", "custom", "delay", "ai_step", "condition",
    )

    /**
     * This palette contains the post types that the outreach palette leaves out (linkedin_post,
     * x_post, reddit_post), and delay is its only step that is not a touchpoint.
     */
    val engagementPalette: List<String> = listOf(
        "linkedin_post", "linkedin_post_comment", "linkedin_post_react",
        "x_post", "x_post_reply", "x_post_like", "x_post_repost", "reddit_post", "reddit_comment", "reddit_upvote",
        "delay",
    )

    /**
     * Only the exact kind "linkedin_engagement" selects the engagement palette; any other string,
     * including an unknown one, gets the outreach palette.
     */
    fun palette(kind: String): List<String> =
        if (kind == "linkedin_engagement") engagementPalette else outreachPalette

    /**
     * Pairs a display name with a channel string, in the same order in which channels first appear
     * in all; the channel strings match the channel field of the catalog entries.
     */
    val channels: List<Pair<String, String>> = listOf(
        "Email" to "email",
        "LinkedIn" to "linkedin",
        "X" to "x",
        "Reddit" to "reddit",
        "WhatsApp" to "whatsapp",
        "Phone" to "phone",
        "Other" to "other",
    )

    /** Auto ↔ manual counterpart of a step type. */
    val pairs: Map<String, String> = mapOf(
        "send_email" to "manual_email",
        "manual_email" to "send_email",
        "reply_email" to "manual_reply_email",
        "manual_reply_email" to "reply_email",
        "send_whatsapp" to "manual_whatsapp",
        "manual_whatsapp" to "send_whatsapp",
    )

    /**
     * Everything except condition and delay counts as a touchpoint, including ai_step, custom and
     * strings that are not in the catalog.
     */
    fun isTouchpoint(type: String): Boolean = type != "condition" && type != "delay"

    /**
     * Examples: 45 gives "45m", 90 gives "1h 30m", 120 gives "2h" and 1500 gives "1d 1h". At day
     * scale, minutes left over after whole hours are dropped, so 1530 also gives "1d 1h".
     */
    fun formatDelay(minutes: Int): String {
        if (minutes < 60) return "${minutes}m"
        if (minutes < 1440) {
            val h = minutes / 60
            val m = minutes % 60
            return if (m > 0) "${h}h ${m}m" else "${h}h"
        }
        val d = minutes / 1440
        val h = (minutes % 1440) / 60
        return if (h > 0) "${d}d ${h}h" else "${d}d"
    }

    val ownExtension: Set<String> = setOf(
        "linkedin_connect", "linkedin_withdraw", "linkedin_profile_view", "linkedin_message", "linkedin_voice_note",
        "linkedin_video", "linkedin_post", "linkedin_post_comment", "linkedin_post_react", "x_dm", "x_follow",
        "x_post", "x_post_reply", "x_post_like", "x_post_repost",
        "reddit_comment", "reddit_upvote",
    )

    val linkedInAutomated: Set<String> = setOf(
        "linkedin_connect", "linkedin_withdraw", "linkedin_message", "linkedin_inmail",
        "linkedin_voice_note", "linkedin_video",
    )

    /**
     * Types in the first group always create a task, whatever the mode. Types in the second group
     * create one when mode is anything other than exactly "automatic", so ("linkedin_message",
     * "automatic") gives false and ("linkedin_message", "manual") gives true. Every other type,
     * such as send_email, delay or x_dm, gives false.
     */
    fun createsTask(type: String, mode: String): Boolean = when (type) {
        "reddit_post", "custom", "manual_email", "manual_whatsapp", "call", "linkedin_inmail",
        "manual_reply_email", "reddit_dm" -> true
        "linkedin_connect", "linkedin_message", "whatsapp_voice_note", "x_post_repost", "linkedin_post_comment",
        "linkedin_post_react", "send_message", "x_post_like", "linkedin_video", "reddit_comment", "reply_email",
        "linkedin_voice_note", "reddit_upvote", "send_sms", "x_post_reply", "whatsapp_video", "linkedin_profile_view" -> mode != "automatic"
        else -> false
    }

    /**
     * Branch choices (deduped case-insensitively, trimmed, blanks dropped) of the ai_step
     * output whose key matches `branch_on`.
     */
    fun aiBranchChoices(config: JsonObject): List<String> {
        val cfg = J(config)
        val branchOn = cfg.get("branch_on").text ?: return emptyList()
        // Only the first output whose trimmed key equals branch_on is used; later outputs with the
        // same key are ignored.
        val out = cfg.get("outputs").array.firstOrNull { (it.get("key").string ?: "").trim() == branchOn } ?: return emptyList()
        val seen = HashSet<String>()
        val result = ArrayList<String>()
        for (c in out.get("choices").array) {
            val t = c.string?.trim()
            if (t.isNullOrEmpty()) continue
            // Deduping compares lowercase text but keeps the first spelling seen, so ["Yes", " yes
            // ", "YES", ""] becomes ["Yes"].
            val k = t.lowercase()
            if (!seen.add(k)) continue
            result.add(t)
        }
        return result
    }

    /** The branch arms a node renders (condition Yes/No or ai_step choices + Anything else). */
    fun arms(type: String, config: JsonObject): List<Pair<String, String>> = when (type) {
        "condition" -> listOf("met" to "Yes", "not_met" to "No")
        "ai_step" -> {
            // With no choices, ai_step renders no arms at all, not even the else arm. Otherwise
            // each choice serves as both id and label, and AI_ELSE comes last: ["Hot", "Cold"]
            // gives (Hot, Hot), (Cold, Cold), (__else, Anything else).
            val choices = aiBranchChoices(config)
            if (choices.isEmpty()) emptyList()
            else choices.map { it to it } + (AI_ELSE to "Anything else")
        }
        else -> emptyList()
    }
}
