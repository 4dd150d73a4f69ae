package company.thetool.everything.features.insights

import company.thetool.everything.ui.kit.Icon
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The configurable widget vocabulary: the chart types, the breakdowns, and the query
 * config each widget carries.
 *
 * Every widget is `viz` (how it is drawn) × a metric query.
 */
object WidgetSpec {

    /** How a widget draws itself. */
    data class Viz(
        val type: String,
        val label: String,
        val description: String,
        val icon: Icon,
        /** Which breakdowns the chart can show. */
        val breakdowns: List<String>,
        /** Whether the viz can draw more than one series. */
        val multiMetric: Boolean,
    )

    val viz: List<Viz> = listOf(
        Viz("line", "Line", "Trend over time", Icon.trendingUp, listOf("time"), multiMetric = true),
        Viz("area", "Area", "Trend over time, filled", Icon.trendingUp, listOf("time"), multiMetric = true),
        Viz("bar", "Bar", "Compare buckets or categories side by side", Icon.barChart, listOf("time", "user", "team", "source", "tag", "sequence"), multiMetric = true),
        Viz("stacked_bar", "Stacked", "Several metrics stacked into one bar per bucket", Icon.barChart, listOf("time", "user", "team", "source", "tag", "sequence"), multiMetric = true),
        Viz("bar_horizontal", "Horizontal", "Ranked categories, best for long labels", Icon.list, listOf("user", "team", "source", "tag", "sequence"), multiMetric = false),
        Viz("pie", "Pie", "Share of a total across categories", Icon.target, listOf("user", "team", "source", "tag", "sequence"), multiMetric = false),
        Viz("donut", "Donut", "Share of a total, with the total in the middle", Icon.target, listOf("user", "team", "source", "tag", "sequence"), multiMetric = false),
        Viz("number", "Number", "One value, optionally against the previous period", Icon.info, listOf("none"), multiMetric = false),
        Viz("progress", "Progress", "One value against a target", Icon.target, listOf("none"), multiMetric = false),
        Viz("table", "Table", "Rows of categories or buckets, one column per metric", Icon.grid, listOf("time", "user", "team", "source", "tag", "sequence"), multiMetric = true),
        Viz("leaderboard", "Leaders", "Ranked list with a bar behind each row", Icon.list, listOf("user", "team", "source", "tag", "sequence"), multiMetric = false),
        Viz("text", "Text", "A written note, headline, or takeaway between the charts", Icon.edit, listOf("none"), multiMetric = false),
    )
    val byType: Map<String, Viz> = viz.associateBy { it.type }

    /** How a query is broken down. `requires` names the part of the config the breakdown
     *  depends on, if any. */
    data class Breakdown(val key: String, val label: String, val requires: String? = null)

    val breakdowns: List<Breakdown> = listOf(
        Breakdown("none", "No breakdown"),
        Breakdown("time", "Over time"),
        Breakdown("user", "By person"),
        Breakdown("team", "By team"),
        Breakdown("source", "By source", requires = "source"),
        Breakdown("tag", "By tag", requires = "filters"),
        Breakdown("sequence", "By sequence", requires = "filters"),
    )

    /** The most metrics a single widget draws. */
    const val MAX_METRICS = 4

    // ---- query config -----------------------------------------------------------------

    /** A widget's query: which metrics to draw and how to slice them. */
    data class Config(
        val metrics: List<String> = emptyList(),
        val breakdown: String = "time",
        val bucket: String? = null,      // day | week | month - only kept over time
        val range: String = "30d",
        val scopeType: String = "workspace",
        val scopeId: String? = null,
        val tagId: String? = null,
        val sequenceId: String? = null,
        val source: String? = null,
        val compare: Boolean = false,    // number tiles: set value against the prior period
        val target: Double? = null,      // progress tiles: the value to measure against
        val limit: Double? = null,       // leaderboard: rows to show
        val text: String? = null,        // text viz: the note itself
    ) {
        /**
         * Filters are written only when one of tag, sequence or source is set; otherwise the entry
         * is null.
         */
        val json: Map<String, Any?>
            get() = mapOf(
                "metrics" to metrics.map { mapOf("key" to it) },
                "breakdown" to breakdown,
                "bucket" to bucket,
                "range" to range,
                "scope" to mapOf("type" to scopeType, "id" to scopeId),
                "filters" to if (tagId != null || sequenceId != null || source != null)
                    mapOf("tag_id" to tagId, "sequence_id" to sequenceId, "source" to source)
                else null,
                "compare" to compare,
                "target" to target,
                "limit" to limit,
                "text" to text,
            )

        companion object {
            // Metrics are read either as bare strings or as objects with a key, which is the shape
            // json writes.
            fun from(j: J): Config = Config(
                metrics = j["metrics"].array.mapNotNull { m -> m.text ?: m["key"].text },
                breakdown = j["breakdown"].text ?: "time",
                bucket = j["bucket"].text,
                range = j["range"].text ?: "30d",
                scopeType = j["scope"]["type"].text ?: "workspace",
                scopeId = j["scope"]["id"].text,
                tagId = j["filters"]["tag_id"].text,
                sequenceId = j["filters"]["sequence_id"].text,
                source = j["filters"]["source"].text,
                compare = j["compare"].bool,
                target = if (j["target"].isNull) null else j["target"].num,
                limit = if (j["limit"].isNull) null else j["limit"].num,
                text = j["text"].text,
            )
        }
    }

    /** Clamp a config to what the viz can draw: a single-metric chart keeps only the first
     *  metric, an unsupported breakdown falls back to the viz's first one, and a bucket is
     *  only kept (or defaulted) when breaking down over time. */
    fun normalize(c: Config, viz: String): Config {
        // An unknown viz is clamped as if it were a line chart. validate uses the same fallback,
        // so the two agree.
        val spec = byType[viz] ?: byType.getValue("line")
        // Metrics are capped at MAX_METRICS for every viz, and single-metric vizzes keep only the
        // first. For example, six metrics on a bar keep four, while the same six on a pie keep
        // one.
        val metrics = (if (spec.multiMetric) c.metrics else c.metrics.take(1)).take(MAX_METRICS)
        // The fallback is the viz's first breakdown. A "user" breakdown on a line becomes "time",
        // and any breakdown on a number tile becomes "none".
        val breakdown = if (c.breakdown in spec.breakdowns) c.breakdown else spec.breakdowns.first()
        // A bucket survives only over time. Any other breakdown clears it, even if one was set.
        val bucket = if (breakdown == "time") c.bucket ?: defaultBucket(c.range) else null
        return c.copy(metrics = metrics, breakdown = breakdown, bucket = bucket)
    }

    /** The contract for a valid widget: `null` means valid, otherwise the message to show. */
    fun validate(viz: String, c: Config): String? = when {
        // The text viz is checked first, so a text widget needs no metrics.
        viz == "text" -> if (c.text.isNullOrBlank()) "A text widget needs some text." else null
        c.metrics.isEmpty() -> "Pick at least one metric."
        !(byType[viz] ?: byType.getValue("line")).multiMetric && c.metrics.size > 1 ->
            "A ${(byType[viz] ?: byType.getValue("line")).label.lowercase()} chart draws one metric at a time."
        c.breakdown !in (byType[viz] ?: byType.getValue("line")).breakdowns ->
            "A ${(byType[viz] ?: byType.getValue("line")).label.lowercase()} chart can't be broken down that way."
        else -> null
    }

    /** Bucket size for a range, used when a config over time has none. A custom range
     *  (`custom:<from>:<to>`) is sized by its length in days. */
    fun defaultBucket(range: String): String = when {
        range.startsWith("custom:") -> {
            val parts = range.removePrefix("custom:").split(":")
            val (a, b) = parts.getOrNull(0) to parts.getOrNull(1)
            // The day count is inclusive: the 1st to the 31st of a month gives 30 + 1 = 31, which
            // is "day". A missing or unparsable date counts as 0 and also yields "day".
            val days = if (a != null && b != null) runCatching {
                ChronoUnit.DAYS.between(
                    LocalDate.parse(a), LocalDate.parse(b),
                ) + 1
            }.getOrDefault(0L) else 0L
            when {
                days <= 31 -> "day"
                days <= 120 -> "week"
                else -> "month"
            }
        }
        // Any range not named here, such as "30d", buckets by day.
        range == "last_quarter" -> "week"
        range == "this_quarter" -> "week"
        range == "this_year" -> "month"
        range == "last_12_months" -> "month"
        range == "90d" -> "week"
        else -> "day"
    }

    /**
     * This matches an optional json tag, then a newline, then the shortest body up to the next
     * fence. Group 1 is that body, and an unclosed fence never matches.
     */
    private val fence = Regex("```(?:json)?\\s*\\n([\\s\\S]*?)```")

    /** Remove every fenced block from [s] and trim what is left. */
    fun stripFence(s: String): String = fence.replace(s, "").trim()

    /**
     * Split a reply into its prose and the proposal in its last fenced JSON block. A
     * proposal whose viz is unknown or that fails validation is dropped; the prose is kept.
     */
    fun parseProposal(reply: String): Pair<String, Proposal?> {
        // A reply with no fenced block is all prose, trimmed, with no proposal.
        val m = fence.findAll(reply).lastOrNull() ?: return reply.trim() to null
        // Only the last fenced block is cut from the prose; earlier fenced blocks stay in it. The
        // match range's last index is inclusive, hence the +1.
        val prose = (reply.substring(0, m.range.first) + reply.substring(m.range.last + 1)).trim()
        val j = J.parse(m.groupValues[1])
        // Unlike normalize, an unknown or missing viz drops the proposal instead of falling back
        // to line.
        val viz = j["viz"].text?.takeIf { it in byType } ?: return prose to null
        // normalize runs before validate, so the metric-count and breakdown checks always pass
        // here. Only empty metrics or blank text can still reject the proposal.
        val config = normalize(Config.from(j["config"]), viz)
        if (validate(viz, config) != null) return prose to null
        // The title is trimmed and capped at 120 characters. A blank title becomes null.
        return prose to Proposal(viz, config, j["title"].text?.trim()?.take(120)?.ifEmpty { null })
    }

    /** A tile the assistant built: the card to render and a suggested title. */
    data class Proposal(val viz: String, val config: Config, val title: String?)
}
