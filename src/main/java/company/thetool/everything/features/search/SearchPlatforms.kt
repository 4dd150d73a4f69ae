/*
 * Renders a row of per-platform toggle tiles and, for one platform, a section that searches it,
 * lists people plus a second group of results, and lets each result be added or opened.
 * PlatformSearchSection owns the result lists, a map of already-saved records and a map of adds in
 * progress, both keyed by row id. It hands both maps to every PlatformResultRow, which reads them
 * to pick View, Adding..., New/Add to, or Add. addRow writes to those same state maps from a
 * coroutine, so the row recomposes when an add ends.
 */
package company.thetool.everything.features.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws a tile for every SearchPlatform entry in declaration order, selected or not, and never
 * stores the selection itself; it reports the toggled set to onChange. With {A} selected, tapping
 * B emits {A, B} and tapping A emits an empty set, so callers can receive an empty selection.
 */
@Composable
fun SearchPlatformToggles(
    platforms: Set<SearchPlatform>,
    onChange: (Set<SearchPlatform>) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        SearchPlatform.entries.forEach { platform ->
            val on = platform in platforms
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(ContinuousShape(9.dp))
                    .background(if (on) Adaptive.current(SearchTheme.well) else Color.Transparent)
                    .tap(haptic = false) {
                        // The tap's built-in haptic is turned off above, so this selection haptic
                        // is the only feedback.
                        Haptic.selection()
                        // Set plus and minus build new sets, so the caller's set is left as it
                        // was.
                        onChange(if (on) platforms - platform else platforms + platform)
                    }
                    .semanticsLabel(
                        if (on) "Stop searching ${platform.label}" else "Search ${platform.label}",
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Off-state is the logo faded and in greyscale (not hidden) so the
                // platform stays recognisable.
                Box(
                    modifier = Modifier.alpha(if (on) 1f else 0.45f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(
                        painter = painterResource(platform.icon.asset.res()),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        colorFilter = if (on) {
                            null
                        } else {
                            // Saturation 0 drops all colour, and the alpha of 0.45 on the wrapper
                            // fades the result.
                            ColorFilter.colorMatrix(
                                ColorMatrix().apply { setToSaturation(0f) },
                            )
                        },
                    )
                }
            }
        }
    }
}

// Search results from one platform: People, then the platform's second group,
// with skeleton loading and Add/View per row.
@Composable
fun PlatformSearchSection(
    platform: SearchPlatform,
    query: String,
    close: () -> Unit,
) {
    val nav = LocalNav.current
    // A null provider is handled the same way as a provider that is not connected, both here and
    // in the layout below.
    val provider = PlatformSearch.provider(platform)
    var people by remember { mutableStateOf(emptyList<PlatformRow>()) }
    var firms by remember { mutableStateOf(emptyList<PlatformRow>()) }
    var loading by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // People and the second group share this one map, so a person and a firm with the same id
    // would share one saved entry.
    val records = remember { mutableStateMapOf<String, SavedRecord>() }
    // An entry is true only while an add for that row id is running; addRow removes it afterwards.
    val adding = remember { mutableStateMapOf<String, Boolean>() }

    // The effect restarts whenever the platform or query changes. This cancels the previous run,
    // even while it waits in delay, so only the latest query's results are ever stored.
    LaunchedEffect(platform, query) {
        people = emptyList()
        firms = emptyList()
        failure = null
        // Everything is reset before the early return, so old results disappear as soon as the
        // query becomes too short or the provider is unusable.
        records.clear()
        if (provider == null || !provider.connected || query.length < 2) return@LaunchedEffect
        // Debounce: typing "ab" and then "abc" within 400 ms cancels the "ab" run before it calls
        // search.
        delay(400)
        loading = true
        // The third component is a message that is shown only when both lists come back empty.
        val (foundPeople, foundFirms, message) = provider.search(query)
        // Both groups are capped at 6 rows, and existing is called with the capped lists, so saved
        // records are looked up only for rows that are shown.
        people = foundPeople.take(6)
        firms = foundFirms.take(6)
        // If either list has rows, the message is dropped and the partial results are shown
        // instead.
        if (foundPeople.isEmpty() && foundFirms.isEmpty()) failure = message
        records.putAll(provider.existing(people, firms))
        loading = false
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconView(platform.icon, size = 16.dp)
            Text(text = platform.label, style = SearchTheme.heading())
        }

        // When there is no usable provider, only the connect prompt is shown, and return@Column
        // skips the results area.
        if (provider == null || !provider.connected) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Not signed in on this phone",
                    style = SearchTheme.line(),
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The sheet is closed before navigating. The target falls back from the provider's
                // connectHref, to the LinkedIn page for that platform, to the integrations
                // settings tab.
                ActionPill("Connect") {
                    close()
                    nav.open(
                        provider?.connectHref
                            ?: if (platform == SearchPlatform.LinkedIn) "/linkedin"
                            else "/settings?tab=integrations",
                    )
                }
            }
            return@Column
        }

        when {
            // The branch order matters: the length hint wins over everything, and the skeleton
            // shows only while a search runs and there is nothing yet to show.
            query.length < 2 -> Note("Type at least 2 letters to search ${platform.label}.")
            loading && people.isEmpty() && firms.isEmpty() -> {
                repeat(3) { SkeletonRow() }
            }
            // The failure value is read twice in this branch: the null check confirms it is
            // non-null, and the !! then unwraps it.
            failure != null && people.isEmpty() && firms.isEmpty() -> Note(failure!!)
            people.isEmpty() && firms.isEmpty() -> Note("No results on ${platform.label}.")
            else -> {
                if (people.isNotEmpty()) {
                    Subheading("People")
                    people.forEach { row ->
                        PlatformResultRow(row, records, adding, provider, close)
                    }
                }
                if (firms.isNotEmpty()) {
                    Subheading(platform.secondLabel)
                    firms.forEach { row ->
                        PlatformResultRow(row, records, adding, provider, close)
                    }
                }
            }
        }
    }
}

@Composable
private fun PlatformResultRow(
    row: PlatformRow,
    records: MutableMap<String, SavedRecord>,
    adding: MutableMap<String, Boolean>,
    provider: PlatformSearchProvider,
    close: () -> Unit,
) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // A non-null saved record turns the whole row into a link to it; when it is null, tapping the
    // row does nothing.
    val alreadySaved = records[row.id]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tap(pressedScale = 1f) {
                alreadySaved?.let { r ->
                    close()
                    // isCompany decides whether the route points to the companies page or the
                    // people page, for the same id.
                    nav.open(if (r.isCompany) "/companies/${r.id}" else "/people/${r.id}")
                }
            }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SearchAvatar(row.name, row.imageUrl, 28.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(text = row.name, style = SearchTheme.title(), maxLines = 1)
            row.subtitle?.let { Text(text = it, style = SearchTheme.line(), maxLines = 1) }
            // The same-name hint appears only for rows that are not saved yet; once a row is
            // saved, View replaces it.
            if (alreadySaved == null && row.matchName != null) {
                Text(
                    text = "Same name as ${row.matchName} in Records",
                    style = SearchTheme.line(),
                    maxLines = 1,
                )
            }
        }
        when {
            // Precedence runs: saved, then add in progress, then like-named match, then plain
            // addable. A row that is neither saved nor addable gets no action.
            alreadySaved != null ->
                ActionPill("View") {
                    close()
                    nav.open(if (alreadySaved.isCompany) "/companies/${alreadySaved.id}" else "/people/${alreadySaved.id}")
                }
            adding[row.id] == true ->
                Text(
                    text = "Adding...",
                    style = Type.sans(12.sp, FontWeight.Medium, Adaptive.current(SearchTheme.muted)),
                )
            // Like-named but not the same record: two buttons — a match is
            // never assumed.
            row.addable && row.matchId != null && row.matchName != null ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    ActionPill("New") {
                        addRow(adding, row, scope, provider, records)
                    }
                    // Only the first word of the match's name is used: "Ann Lee" gives "Add to
                    // Ann". A name with no space is shown whole.
                    ActionPill("Add to " + row.matchName.substringBefore(' ')) {
                        // Passing matchId as into adds the result to that existing record instead
                        // of creating a new one.
                        addRow(adding, row, scope, provider, records, row.matchId)
                    }
                }
            row.addable ->
                ActionPill("Add") { addRow(adding, row, scope, provider, records) }
        }
    }
}

/**
 * Marks the row busy at once, so the next recomposition shows "Adding..." in place of the pills
 * and a second tap can't start another add.
 */
private fun addRow(
    adding: MutableMap<String, Boolean>,
    row: PlatformRow,
    scope: CoroutineScope,
    provider: PlatformSearchProvider,
    records: MutableMap<String, SavedRecord>,
    into: String? = null, // existing record to add into, not a fresh one
) {
    adding[row.id] = true
    // This scope is the row's own, so if the row leaves composition the add is cancelled, and the
    // finally block still clears the busy flag.
    scope.launch {
        // There is no catch here, so an exception from add passes on after the finally block has
        // run.
        val saved = try {
            provider.add(row, into)
        } finally {
            // Cleared before checking the result, so success, failure, an exception and
            // cancellation all leave the in-progress state.
            adding.remove(row.id)
        }
        if (saved != null) {
            // Success haptic; the row then flips to View.
            Haptic.success()
            // Writing to the shared map makes the row's alreadySaved non-null, so it flips to
            // View.
            records[row.id] = saved
        } else {
            // Add failed: warn instead of letting the spinner vanish silently.
            Haptic.warning()
        }
    }
}

/**
 * A capsule-shaped button used for every row action (Connect, View, New, Add to, Add), with the
 * same height and fill.
 */
@Composable
private fun ActionPill(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(28.dp)
            .clip(capsule)
            .background(Adaptive.current(SearchTheme.well))
            .tap(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
    }
}

/**
 * Text for a single state message, in the secondary line style with section padding.
 */
@Composable
private fun Note(text: String) {
    Text(
        text = text,
        style = SearchTheme.line(),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/**
 * Group label above People and above the platform's second group, using the muted colour at 80%
 * alpha.
 */
@Composable
private fun Subheading(text: String) {
    Text(
        text = text,
        style = Type.sans(11.sp, FontWeight.Medium, Adaptive.current(SearchTheme.muted).copy(alpha = 0.8f)),
        modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 2.dp),
    )
}

/**
 * Placeholder row shown three times while searching; its 28 dp block matches the avatar size of a
 * real result row.
 */
@Composable
private fun SkeletonRow() {
    val tint = Adaptive.current(SearchTheme.well)
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(28.dp)
                .background(tint, ContinuousShape(8.dp)),
        )
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(Modifier.width(140.dp).height(10.dp).background(tint, capsule))
            Box(Modifier.width(90.dp).height(8.dp).background(tint, capsule))
        }
        // The weighted spacer stretches the row to the full width, as a real result row does.
        Spacer(Modifier.weight(1f))
    }
}
