/*
 * The report arrives as one `JsonObject`, which `loadSocialPerformance` puts into a state that
 * every card reads. The cards read fields through null-tolerant accessors, so a missing field
 * becomes zero, an empty list or a placeholder, and a `skeleton` flag shows placeholders while
 * loading. Small item classes and `invoke` extensions let the list call each section with its
 * `LazyItemScope`. The link sheet fetches its own candidates for one post, separately from the
 * report.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.platform.LocalContext
import company.thetool.everything.ui.kit.SheetHeader
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.double_
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.features.inbox.InboxFormat
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelPanelRows
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.roundToLong

// The social performance report (`/api/social/performance`): its load, its cards and the list items
// SocialPerformanceBoxContent lays out.

/** A rise, in the cards' figures. */
internal val green = Color(0xFF16A34A)
/** A warning note. */
internal val amber: Adaptive = adaptive(0xD97706, 0xFBBF24)

/** A count in a few characters: 950, 1.2K, 3.4M. */
internal fun n(v: Double): String {
    // The thresholds test the absolute value, so negative changes get the same suffixes, for
    // example -1500 gives "-1.5K".
    val a = abs(v)
    // The value is rounded to one decimal through tenths, and a trailing ".0" is dropped. For
    // example, 1.234 becomes 12 tenths and gives "1.2", while 2.0 becomes 20 tenths and gives "2".
    // The `abs` keeps a negative value from printing a second minus sign after the point, so -15
    // tenths gives "-1.5".
    fun one(x: Double) = (x * 10).roundToLong().let { if (it % 10 == 0L) "${it / 10}" else "${it / 10}.${abs(it % 10)}" }
    return when {
        // For example, 3_400_000 gives "3.4M".
        a >= 1_000_000 -> one(v / 1_000_000) + "M"
        // For example, 1_234 gives "1.2K". Anything under 1_000, such as 950, is only rounded.
        a >= 1_000 -> one(v / 1_000) + "K"
        else -> v.roundToLong().toString()
    }
}

/** How long ago an ISO time was, in words ("3h ago"); empty when there is none. */
internal fun agoWords(iso: String?): String = InboxFormat.relative(iso).let { if (it.isEmpty() || it.endsWith("ago") || it.any(Char::isWhitespace)) it else "$it ago" }

/** Loads the report for the last [period] days on [platform] into [data]; [loading] is up meanwhile. A failure keeps the last report. */
internal suspend fun loadSocialPerformance(
    loading: MutableState<Boolean>,
    period: MutableIntState,
    platform: MutableState<String>,
    data: MutableState<JsonObject?>,
) {
    // `loading` goes up before the request and is cleared in `finally`, whatever the outcome.
    loading.value = true
    try {
        // A response that is not a JSON object sets `data` to null, because of the `as?` cast.
        data.value = Api.getJson("/api/social/performance?days=${period.intValue}&platform=${platform.value}", true) as? JsonObject
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so leaving the screen stops the load without showing an error
        // toast.
        throw e
    } catch (_: Exception) {
        // Any other failure only shows a toast, and `data` keeps the last report.
        Toasts.error("Couldn't load your social performance")
    } finally {
        loading.value = false
    }
}

/** Why the report is empty on [platform] (`empty_reasons`, by platform, else for all), or null. */
internal fun emptyReason(performance: JsonObject, platform: String): String? =
    performance.obj("empty_reasons")?.let { it.str(platform) ?: it.str("all") }

/** The sheet that links an unmatched own [post] to one of its author's synced posts (`/api/social/posts/<id>/link`),
 *  each a [LinkPostContentItem] over [linkPost], with [LinkPostNote] when none match; [onLinked] follows a link. */
@Composable
internal fun LinkPostSheet(post: JsonObject, onDismiss: () -> Unit, onLinked: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A post without an id shows no sheet.
    val id = post.str("id") ?: return
    // Both states are keyed by the post id, so opening the sheet for another post starts empty.
    val d = remember(id) { mutableStateOf<JsonObject?>(null) }
    val saving = remember(id) { mutableStateOf<String?>(null) }
    // If the load fails, cancellation is rethrown. Otherwise a toast shows, the sheet closes and
    // `d` stays null. A response that is not an object becomes an empty object, so the skeleton
    // gives way to the note.
    LaunchedEffect(id) { d.value = runCatching { Api.getJson("/api/social/posts/$id/link", true) as? JsonObject }.getOrElse { if (it is CancellationException) throw it; Toasts.error("Couldn't load posts to link"); onDismiss(); return@LaunchedEffect } ?: JsonObject(emptyMap()) }
    Column(Modifier.fillMaxWidth()) {
        SheetHeader("Link post", onDismiss)
        val answer = d.value
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            // A null `d` means the load has not finished, so placeholder rows show.
            if (answer == null) item { SkelPanelRows(2) }
            else {
                val candidates = answer.arr("posts").objects()
                // Every candidate row shares the one `saving` state and this post's id.
                items(candidates.size) { i -> with(LinkPostContentItem(candidates[i], scope, id, onLinked, context, saving)) { invoke() } }
                // The note shows when no candidates came back, or when the server sends a
                // `reason`, even alongside candidates.
                if (candidates.isEmpty() || answer.str("reason") != null) item { LinkPostNote(answer) }
            }
        }
    }
}

/**
 * Holds the header's arguments and passes them to `HeaderItem` when the list runs the item in its
 * `LazyItemScope`.
 */
internal class SocialPerformancePeriodItem(
    private val periods: List<Pair<Int, String>>,
    private val periodOpen: MutableState<Boolean>,
    private val periodLabel: String,
    private val period: MutableIntState,
    private val platform: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { HeaderItem(periodLabel, periodOpen, period, platform, periods) }
}

/**
 * Insets the reason to the gutter so it lines up with the cards.
 */
internal class SocialPerformanceEmptyReasonItem(private val reason: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { Box(Modifier.padding(horizontal = Metrics.gutter)) { InfoItem(reason) } }
}

/**
 * Passes the report and the skeleton flag to `MetricsItem` inside the item scope.
 */
internal class SocialPerformanceSummaryItem(private val performance: JsonObject?, private val skeleton: Boolean) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) { MetricsItem(performance, skeleton) }
}

/** The failed and unmatched posts, to retry or link. */
internal typealias SocialPerformanceLinkingItem = SocialPerformanceNeedsAttentionItem
/** The team's breakdown for the period. */
internal typealias SocialPerformanceBreakdownItem = SocialPerformanceTeamItem

/**
 * Each of these extensions lets the list call a section class with its item scope, and runs that
 * class's `Content()` inside the scope.
 */
@Composable
internal operator fun SocialPerformanceChartItem.invoke(scope: LazyItemScope) = with(scope) { Content() }
@Composable
internal operator fun SocialPerformanceNeedsAttentionItem.invoke(scope: LazyItemScope) = with(scope) { Content() }
@Composable
internal operator fun SocialPerformanceTeamItem.invoke(scope: LazyItemScope) = with(scope) { Content() }
@Composable
internal operator fun SocialPerformanceNoPostsItem.invoke(scope: LazyItemScope) = with(scope) { Content() }
@Composable
internal operator fun SocialPerformancePostItem.invoke(scope: LazyItemScope) = with(scope) { Content() }

/**
 * The gutter padding matches the cards, so the title lines up with them.
 */
@Composable
internal fun SocialPerformanceTopPostsTitle() =
    Text("Top posts", Modifier.padding(horizontal = Metrics.gutter), style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))

/**
 * Shows three feed-style placeholder rows.
 */
@Composable
internal fun SocialPerformancePostsSkeleton() = SkelPanelRows(3, feed = true)

/** One choice of a few, as a row of pills. */
@Composable
internal fun Segmented(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // The track is field-coloured with a 2dp inset. The selected pill is ink with ground-coloured
    // text, and the others are transparent.
    Row(Modifier.clip(RoundedCornerShape(50)).background(Palette.field).padding(2.dp)) {
        options.forEach { (id, title) ->
            val on = id == selected
            Text(title, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.ground else Palette.ink),
                modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) Palette.ink else Color.Transparent)
                    .tap { onSelect(id) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

/** A note in a tinted box. */
@Composable
internal fun InfoBox(text: String) {
    // The icon is aligned to the top, so it stays beside the first line when the text wraps.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.field).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        IconView(Icon.info, 14.dp, tint = Palette.secondary)
        Text(text, style = Type.sans(12.sp, color = Palette.ink))
    }
}

/** A note under the linking sheet. */
@Composable
internal fun LinkNote(text: String) =
    Text(text, Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)))

/** A small row action; busy or disabled rows don't take taps. */
@Composable
internal fun RowButton(title: String, busy: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // A row is live only when it is enabled and not busy. Only a live row takes taps and uses the
    // accent colour. While busy, the title becomes an ellipsis.
    val live = enabled && !busy
    Text(if (busy) "…" else title, style = Type.sans(13.sp, FontWeight.Medium, if (live) Palette.accent else Palette.secondary),
        modifier = Modifier.clip(RoundedCornerShape(50)).background(Palette.field).tap(enabled = live, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp))
}

/** The network's mark: X, else LinkedIn. */
@Composable
internal fun PlatformMark(platform: String?) = IconView(if (platform == "x") Icon.brandX else Icon.brandLinkedin, 18.dp)

/** A card with its title. */
@Composable
private fun PerfCard(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes before the clip, so padding passed in, like the gutter, stays
    // outside the card background.
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(Palette.card).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = Type.sans(12.sp, color = Palette.secondary))
        content()
    }
}

/** One figure of the report: its value (or the given [total]) and the change from the period before. */
@Composable
internal fun MetricValue(m: JsonObject?, total: Double?, skeleton: Boolean) {
    // While loading, a dash takes the figure's place and no change line is drawn.
    if (skeleton) { Text("—", style = Type.sans(24.sp, FontWeight.SemiBold, Palette.secondary)); return }
    // A given `total` overrides the metric's own value. With neither, the figure is 0.
    val value = total ?: m.double_("value") ?: 0.0
    Text(n(value), style = Type.sans(24.sp, FontWeight.SemiBold, Palette.ink))
    // The change line appears only when there is an earlier figure. For example, a value of 1200
    // against 1000 gives "+200 vs before" in green, and 900 gives "-100 vs before" in the danger
    // colour, since `n` keeps the sign. No change gives "0 vs before" in grey.
    m.double_("prev")?.let { prev ->
        val delta = value - prev
        Text((if (delta > 0) "+" else "") + n(delta) + " vs before",
            style = Type.sans(10.sp, color = if (delta > 0) green else if (delta < 0) Palette.danger else Palette.secondary))
    }
}

/** The report's figures: posts, engagement, impressions, and followers by account. */
@Composable
internal fun MetricGrid(d: JsonObject?, skeleton: Boolean) {
    val metrics = d.obj("metrics")
    val stats = d.obj("stats")
    Column(Modifier.padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each cell is built from its arguments and then called at once to draw.
            PerfCard("Posts", Modifier.weight(1f)) { MetricGridCell(metrics, "posts", stats, skeleton)() }
            PerfCard("Engagement", Modifier.weight(1f)) { MetricGridEngagementCell(metrics, stats, skeleton)() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PerfCard("Impressions", Modifier.weight(1f)) { MetricGridCell(metrics, "impressions", stats, skeleton)() }
            val accounts = d.arr("accounts").objects()
            PerfCard("Followers", Modifier.weight(1f)) {
                // Only accounts with an earlier count go into the gain, so an account with no
                // history does not count all its followers as gained. For example, A at 500
                // (before 450) and B at 300 (no earlier count) give a total of 800 and a gain of
                // 50.
                val withPrev = accounts.filter { it.double_("followers_prev") != null }
                FollowersCardContent(
                    total = accounts.sumOf { it.double_("followers") ?: 0.0 },
                    withPrev = withPrev,
                    gained = withPrev.sumOf { (it.double_("followers") ?: 0.0) - (it.double_("followers_prev") ?: 0.0) },
                    accounts = accounts,
                )
            }
        }
    }
}

/** The report's series (`series`: one row a day) as bars of the [lead] figure, with the figure to show picked above. */
@Composable
internal fun ChartCard(
    report: JsonObject?,
    skeleton: Boolean,
    lead: String,
    tracking: Boolean,
    hasPosts: Boolean,
    noPostsLabel: String,
    onLead: (String) -> Unit,
) {
    // The gutter padding comes before `PerfCard`'s own clip, so it stays outside the card.
    PerfCard("Over time", Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth()) {
        // Picking a figure calls `onLead`, and the bars are then redrawn from the `lead` the
        // caller passes back.
        Segmented(listOf("impressions" to "Impressions", "engagement" to "Engagement", "posts" to "Posts"), lead, onLead)
        val series = report.arr("series").objects()
        // A day missing the chosen figure counts as 0.
        val values = series.map { it.double_(lead) ?: 0.0 }
        when {
            // The order of these cases matters. Loading comes first, then untracked accounts, then
            // an empty chart.
            skeleton -> SkelPanelRows(2)
            !tracking -> InfoBox("Tracking starts once your accounts are connected.")
            // `all` is true on an empty list, so an empty or all-zero series stops here. That
            // means `max()` below is only reached with at least one value, and `top` is not zero.
            !hasPosts || values.all { it == 0.0 } -> Text(noPostsLabel, style = Type.sans(13.sp, color = Palette.secondary))
            else -> {
                val top = values.max()
                Row(Modifier.fillMaxWidth().height(120.dp).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom) {
                    // Each bar takes `v / top` of the chart's height. For example, 100 against a
                    // top of 400 fills a quarter. The 0.02 floor keeps a zero day visible as a
                    // sliver.
                    values.forEach { v ->
                        Box(Modifier.weight(1f).fillMaxHeight((v / top).toFloat().coerceAtLeast(0.02f)).clip(RoundedCornerShape(3.dp)).background(Palette.accent))
                    }
                }
            }
        }
    }
}

/** Posts that failed to sync ([failed]) or match nothing ([unmatched]): link one, or retry the load. */
@Composable
internal fun NeedsAttention(failed: List<JsonObject>, unmatched: List<JsonObject>, onLink: (JsonObject) -> Unit, onRetry: () -> Unit) {
    PerfCard("Needs attention", Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth()) {
        // The retry row appears only when some posts failed to sync.
        if (failed.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            // The amber note takes its light or dark value from `Adaptive.current`.
            Text("${failed.size} posts didn't sync", Modifier.weight(1f), style = Type.sans(13.sp, color = Adaptive.current(amber)))
            RowButton("Retry", onClick = onRetry)
        }
        // Each unmatched post gets its own row and passes the whole post object to `onLink`.
        unmatched.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlatformMark(p.str("platform"))
                Text(p.str("content") ?: "No text", Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                RowButton("Link", onClick = { onLink(p) })
            }
        }
    }
}

/** The team's posting in the period (`team`: name, avatar, posts, engagement), busiest first. */
@Composable
internal fun Team(data: JsonObject?, skeleton: Boolean, period: Int) {
    PerfCard("Team · last $period days", Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth()) {
        // While loading, `return@PerfCard` ends the card's content after the placeholders.
        if (skeleton) { SkelPanelRows(3); return@PerfCard }
        // The team is sorted by engagement, highest first, and a member without an engagement
        // figure ranks as 0.
        val team = data.arr("team").objects().sortedByDescending { it.double_("engagement") ?: 0.0 }
        // With no members, the message shows and the loop below draws nothing.
        if (team.isEmpty()) Text("No team posts yet", style = Type.sans(13.sp, color = Palette.secondary))
        team.forEach { m ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Avatar(name = m.str("name"), imageUrl = m.str("avatar_url"), size = 28.dp)
                Text(m.str("name") ?: "Unknown", Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.ink), maxLines = 1)
                // Both figures go through `n`, so they shorten the same way, for example "12 posts
                // · 1.2K".
                Text("${n(m.double_("posts") ?: 0.0)} posts · ${n(m.double_("engagement") ?: 0.0)}", style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}
