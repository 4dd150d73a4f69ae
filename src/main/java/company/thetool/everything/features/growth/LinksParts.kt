/*
 * Holds the shared pieces of the links feature. These include one-line setters that write Compose
 * state for the list and detail screens, the create-link request, and the composables that draw
 * list rows, stat tiles, bar rows and empty or error cards. The setters write straight into
 * MutableState, so any composable reading that state recomposes. createLink trims the form values,
 * posts them and returns the server's link node inside a Result, so LinkCreateSheet can fold
 * success and failure itself. Several composables only forward to ui.kit components with fixed
 * text.
 */
package company.thetool.everything.features.growth

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.features.inbox.openWeb
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * loadLinks calls this, then setBaseUrl, setCustomDomain and setError in that order, so the list
 * is replaced before the error is cleared.
 */
internal fun setLinks(state: MutableState<List<LinkItem>>, value: List<LinkItem>) {
    state.value = value
}

internal fun setBaseUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * loadLinkDetail passes either the fresh node or, after a failed request, the stats it already
 * held, so the screen only loses stats when it had none.
 */
internal fun setLinkDetailStats(state: MutableState<SJ?>, value: SJ?) {
    state.value = value
}

internal fun customDomainOf(state: MutableState<Boolean>): Boolean = state.value

/** The first load of the links list, with the screen's states. */
internal suspend fun loadLinksScreen(
    links: MutableState<List<LinkItem>>,
    baseUrl: MutableState<String?>,
    customDomain: MutableState<Boolean>,
    failure: MutableState<String?>,
    loaded: MutableState<Boolean>,
) = loadLinks(links, baseUrl, customDomain, failure, loaded)

/** Puts a freshly created link at the top of the list and opens it. */
internal fun onLinkCreated(nav: AppNav, links: MutableState<List<LinkItem>>, item: LinkItem) = openNewLink(nav, links, item)

/**
 * The AppNav receiver is not used; openWeb gets the app-wide context from EverythingApp rather
 * than a composable's context.
 */
internal fun AppNav.openExternalUrl(url: String) = openWeb(EverythingApp.context, url)

/**
 * Creates a short link. Blank title, campaign and slug are left out of the request; the
 * server's new link comes back.
 */
internal suspend fun createLink(
    context: Context,
    slug: String,
    destination: String,
    title: String,
    source: String,
    campaign: String,
    appendUtm: Boolean,
): Result<SJ> = runCatching {
    // Each optional text field is trimmed and becomes null when nothing is left. For example,
    // title "  Launch post " is sent as "Launch post" and "   " is sent as null. Source is sent
    // unchanged, and the destination is trimmed but kept even if empty.
    val body = mapOf(
        "destination_url" to destination.trim(),
        "title" to title.trim().ifEmpty { null },
        "slug" to slug.trim().ifEmpty { null },
        "source" to source,
        "campaign" to campaign.trim().ifEmpty { null },
        "append_utm" to appendUtm,
    )
    // Any exception from the request, or from the lines after it, ends up in the Result as a
    // failure. LinkCreateSheet shows its message.
    val res = SettingsHTTP.post("/api/links", body)
    // The new link is unwrapped when the response nests it under "link". Otherwise the whole
    // response is taken as the link.
    if (res["link"].exists) res["link"] else res
}

/** The "Posting on" menu trigger: the chosen source's label and a chevron. */
@Composable
internal fun LinkSourceTrigger(source: String) {
    // Clipping comes before background, so the oat fill follows the 12dp rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.oat).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes the free width, which keeps the chevron at the end of the
        // full-width row.
        Text(LinkItem.sourceLabel(source), Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
        IconView(Icon.chevronDown, 14.dp, color = Palette.secondary)
    }
}

/** One link in the list: name, short URL and destination, the click count and a "more" button. */
@Composable
internal fun LinkRow(link: LinkItem, domain: String?, onTap: () -> Unit, onMore: () -> Unit) {
    GrowthListRow(modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp), onClick = onTap, onMore = onMore) {
        linkRowContent(link)
    }
}

/**
 * The weighted text column takes whatever width the clicks column does not need. Each of its three
 * lines stops at one line with an ellipsis, so long names or URLs never push the count off the
 * row.
 */
@Composable
internal fun RowScope.linkRowContent(link: LinkItem) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(link.name, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(link.shortDisplay, style = Type.sans(13.sp, color = Palette.accent), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(LinkItem.display(link.destination), style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    Column(horizontalAlignment = Alignment.End) {
        Text("${link.clicks}", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        Text("clicks", style = Type.sans(11.sp, color = Palette.secondary))
    }
}

/**
 * LinkDetailBoxContent returns a function that is called right away with this BoxScope as its
 * argument, so the detail content is laid out inside the caller's box.
 */
@Composable
internal fun BoxScope.LinkDetailContent(
    padding: PaddingValues,
    link: LinkItem?,
    context: Context,
    nav: AppNav,
    stats: MutableState<SJ?>,
    loaded: MutableState<Boolean>,
    days: MutableIntState,
) = LinkDetailBoxContent(padding, link, context, nav, stats, loaded, days)(this)

/** Tiles laid out two to a row. */
@Composable
internal fun GrowthGrid(tiles: List<@Composable () -> Unit>) {
    // chunked(2) splits the tiles into rows of two. Five tiles give rows of 2, 2 and 1.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        tiles.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { tile -> Box(Modifier.weight(1f)) { tile() } }
                // A lone last tile gets an empty weighted partner, so it keeps half the width
                // instead of stretching across the row.
                if (pair.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

@Composable
internal fun GrowthStatTile(label: String, value: String, sub: String? = null) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Palette.oat).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = Type.sans(12.sp, color = Palette.secondary))
        Text(value, style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink))
        sub?.let { Text(it, style = Type.sans(11.sp, color = Palette.secondary)) }
    }
}

/**
 * A missing or non-integer count shows as 0.
 */
@Composable
internal fun TotalClicksTile(t: SJ) = GrowthStatTile("Total clicks", "${t["clicks"].int ?: 0}", "All time")

/**
 * Falls back from "unique" to "unique_clicks", then to 0.
 */
@Composable
internal fun UniqueVisitorsTile(t: SJ) = GrowthStatTile("Unique visitors", "${t["unique"].int ?: t["unique_clicks"].int ?: 0}")

@Composable
internal fun CountriesTile(t: SJ) = GrowthStatTile("Countries", "${t["countries"].int ?: 0}")

/**
 * Falls back from "known" to "clickers", then to 0.
 */
@Composable
internal fun KnownPeopleTile(t: SJ) = GrowthStatTile("Known people", "${t["known"].int ?: t["clickers"].int ?: 0}")

/** A label with a proportional bar beneath it, the count and an optional trailing note. */
@Composable
internal fun GrowthBarRow(label: String, count: Double, trailing: String?, fraction: Double, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty label is shown as "Unknown".
            Text(label.ifEmpty { "Unknown" }, Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count is truncated, not rounded, so 12.9 shows as "12".
            Text(count.toLong().toString(), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            // The trailing note has a fixed 40dp width, so counts line up across rows whether
            // notes are short or long.
            trailing?.let { Text(it, Modifier.padding(start = 8.dp).width(40.dp), style = Type.sans(12.sp, color = Palette.secondary)) }
        }
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Palette.oat)) {
            // The fill width is clamped to the track. A fraction of 1.4 draws a full bar and -0.2
            // draws none.
            Box(Modifier.fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f)).height(6.dp).clip(RoundedCornerShape(3.dp)).background(color))
        }
    }
}

/** A symbol drawn at the size its modifier gives, in [tint]. */
class LOSymbol(val icon: Icon) {
    /**
     * Lets a symbol be called like a function, as EmptyCard does with icon(Palette.secondary,
     * Modifier). The 18dp size goes to IconView together with the caller's modifier.
     */
    @Composable
    operator fun invoke(tint: Color, modifier: Modifier = Modifier) = IconView(icon, 18.dp, modifier, color = tint)
}

/** The symbols the links list draws. */
object LOSymbols {
    /**
     * Each symbol wraps one ui.kit Icon.
     */
    val Link = LOSymbol(Icon.link)
    val Share = LOSymbol(Icon.share)
    val Sparkle = LOSymbol(Icon.sparkles)
}

/** Text styles of the list pages. */
class Expressive(val quietDisplay: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium))

/**
 * Being a static local, a newly provided Expressive recomposes everything under the provider.
 * Without a provider, readers get the default quietDisplay style.
 */
val LocalExpressive = staticCompositionLocalOf { Expressive() }

/** A list page's heading: a small eyebrow, the title and a line under it. */
@Composable
internal fun ListTitle(style: TextStyle, eyebrow: String, title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The eyebrow is always uppercased, whatever case the caller passes.
        Text(eyebrow.uppercase(), style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary))
        Text(title, style = Type.pageTitle)
        // The subtitle keeps the caller's style and only its color is replaced.
        Text(subtitle, style = style.copy(color = Palette.secondary))
    }
}

/** A tappable card, tinted when [tint] is given. */
@Composable
internal fun ModuleCard(tint: Color?, onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The tap modifier comes before padding, so the 14dp inner margin also responds to taps, and
    // clip before background keeps the fill rounded.
    Box(
        modifier.clip(RoundedCornerShape(16.dp)).background(tint ?: Palette.oat).tap(onClick = onClick).padding(14.dp),
    ) { content() }
}

/** The list's search row; closing it clears the query. */
@Composable
internal fun ListToolbar(
    query: String,
    onQueryChange: (String) -> Unit,
    sort: String?,
    onSortChange: (String) -> Unit,
    count: Int?,
    placeholder: String,
    autoFocus: Boolean,
    onClose: () -> Unit,
) {
    // The search field is weighted, so it takes the width left over after the count and the close
    // button.
    Row(Modifier.padding(horizontal = Metrics.gutter), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        company.thetool.everything.ui.kit.SearchField(query, onQueryChange, placeholder, Modifier.weight(1f), autoFocus = autoFocus)
        // The count appears only when the caller passes one, so null hides it.
        count?.let { Text("$it", style = Type.sans(12.sp, color = Palette.secondary)) }
        // The 6dp padding sits inside the tap modifier, which makes the close target larger than
        // the 14dp icon.
        Box(Modifier.tap(onClick = onClose).padding(6.dp)) { IconView(Icon.x, 14.dp, color = Palette.secondary) }
    }
}

@Composable
internal fun SkeletonList(rows: Int, hasThumb: Boolean, modifier: Modifier = Modifier) =
    company.thetool.everything.ui.kit.SkelCardList(rows = rows, modifier = modifier)

/**
 * Only the message varies; the title is always "Couldn't load this".
 */
@Composable
internal fun ErrorCard(message: String) =
    company.thetool.everything.ui.kit.EmptyNote(title = "Couldn't load this", message = message)

/** An empty list's card: symbol, title and hint, with an optional action. */
@Composable
internal fun EmptyCard(icon: LOSymbol, title: String, hint: String, isBusy: Boolean = false, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        icon(Palette.secondary, Modifier)
        Text(title, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
        // While busy, "Working…" replaces the hint.
        Text(if (isBusy) "Working…" else hint, style = Type.sans(13.sp, color = Palette.secondary))
        // The "Create" button appears only when an action is given, so an empty list without one
        // shows text alone.
        onAction?.let { company.thetool.everything.ui.kit.OatButton("Create", onClick = it) }
    }
}
