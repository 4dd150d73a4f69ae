/*
 * Builds the scrolling body of the links screen from state it is handed by its caller: a title, an
 * optional card for the link domain, an optional search toolbar, and then exactly one of a loading
 * skeleton, an error, an empty notice, a no-match notice or the link rows. Reading the
 * MutableState fields while composing makes Compose recompose when they change. The search box and
 * the row menu write back into the same states (search and menuFor), so the caller sees those
 * edits. The visible list is a plain constructor value, so filtered rows change only when a new
 * instance is built with a new list.
 */
package company.thetool.everything.features.growth

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics

/** box content for LinksScreen */
internal class LinksScreenBoxContent(
    private val padding: PaddingValues,
    private val nav: AppNav,
    private val visible: List<LinkItem>,
    private val baseUrl: MutableState<String?>,
    private val customDomain: MutableState<Boolean?>,
    private val searching: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val loaded: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val links: MutableState<List<LinkItem>>,
    private val creating: MutableState<Boolean>,
    private val menuFor: MutableState<LinkItem?>,
) {

    /**
     * Draws the whole list into the caller's box; the scope parameter is accepted but the layout
     * never reads it.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Keeps the top inset and adds 120.dp below the bottom inset, so the last row can scroll
        // up past that extra space.
        LazyColumn(
            modifier               = Modifier.fillMaxSize(),
            contentPadding         = PaddingValues(
                top    = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 120.dp,
            ),
            verticalArrangement    = Arrangement.spacedBy(10.dp),
        ) {
            // Fixed string keys let the lazy list keep each section's identity as optional
            // sections appear or disappear around it.
            item(key = "title") {
                ListTitle(
                    style    = LocalExpressive.current.quietDisplay,
                    eyebrow  = "marketing / growth",
                    title    = "Links",
                    subtitle = "Short links. Simple stats.",
                    modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 10.dp),
                )
            }

            // The domain card is shown only while baseUrl holds a value; a null base omits the
            // item entirely.
            baseUrl.value?.let { base ->
                item(key = "base") {
                    // A null customDomain counts as false here, so an unknown state shows the
                    // default-domain wording and muted tint.
                    val registered = customDomain.value == true
                    ModuleCard(
                        tint    = null,
                        onClick = { nav.openExternalUrl("https://$base") },
                        modifier = Modifier
                            .padding(horizontal = Metrics.gutter)
                            .fillMaxWidth(),
                    ) {
                        // animateContentSize smooths the size change when the subtitle switches
                        // between its two wordings.
                        Row(
                            modifier = Modifier.fillMaxWidth().animateContentSize(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            LOSymbols.Link(
                                tint     = if (registered) MaterialTheme.colorScheme.primary
                                           else MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(12.dp))
                            // Weight 1f lets the text column take the width left over by the two
                            // fixed-size icons.
                            Column(Modifier.weight(1f)) {
                                // Shows a sample shape for a link: the base followed by a slug
                                // segment.
                                Text(
                                    "$base/slug",
                                    style    = LocalExpressive.current.quietDisplay,
                                    fontWeight = FontWeight.Medium,
                                    color    = MaterialTheme.colorScheme.onSurface,
                                )
                                Text(
                                    if (registered) "your registered domain" else "your default link domain",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            LOSymbols.Share(
                                tint     = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
            }

            // The toolbar exists only while searching is true; the query state itself lives on
            // outside it.
            if (searching.value) {
                item(key = "search") {
                    // Typing writes straight into search; closing empties the query but leaves
                    // searching unchanged.
                    ListToolbar(
                        query          = search.value,
                        onQueryChange  = { search.value = it },
                        sort           = null,
                        onSortChange   = {},
                        count          = null,
                        placeholder    = "Search links",
                        autoFocus      = true,
                        onClose        = { search.value = "" },
                    )
                }
            }

            when {
                // The first matching branch wins: loading, then failure, then no links at all,
                // then no matches, then the rows.
                !loaded.value           -> item(key = "skel") {
                    SkeletonList(rows = 6, hasThumb = false, modifier = Modifier.padding(vertical = 4.dp))
                }
                // orEmpty only guards the type; this branch is reached only when failure is
                // non-null.
                failure.value != null -> item(key = "fail") {
                    ErrorCard(failure.value.orEmpty())
                }
                // Checks the full links list, not visible, so a user with zero links sees this
                // card even while a search is typed.
                links.value.isEmpty() -> item(key = "empty") {
                    // isBusy mirrors creating, so this card can show progress while the first link
                    // is being made.
                    EmptyCard(
                        icon     = LOSymbols.Link,
                        title    = "No links yet",
                        hint     = "Create the first short link.",
                        isBusy   = creating.value,
                        onAction = null,
                    )
                }
                // Reached only when links exist but visible has none, which is the case a search
                // filters everything out.
                visible.isEmpty() -> item(key = "none") {
                    EmptyCard(icon = LOSymbols.Sparkle, title = "Nothing here", hint = "Try a different search term.")
                }
                else -> items(visible, key = { it.id }) { link ->
                    GrowthListRow(
                        modifier = Modifier.padding(horizontal = Metrics.gutter),
                        onClick  = OpenLinkAction(nav, link),
                        onMore   = { menuFor.value = link },
                    ) {
                        // Row contents come from linkRowContent; rows are keyed by id, and the
                        // lazy list rejects duplicate keys, so ids must be unique within visible.
                        linkRowContent(link)
                    }
                }
            }
        }
    }
}
