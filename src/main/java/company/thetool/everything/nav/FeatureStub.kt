package company.thetool.everything.nav

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Notice
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageTitle

/**
 * Fallback screen for a route a feature owns but doesn't render yet.
 *
 * The title prefers [titleFor] for the path. It falls back to title-casing
 * the href's first segment (dashes become spaces) when `titleFor` has
 * nothing for it. `/calendar` reads "Meetings".
 */
@Composable
fun FeatureStub(href: Href) {
    // These three first segments get fixed titles before [titleFor] is consulted, so `/home` reads
    // "Brief" and `/agent` reads "Agent" whatever titleFor returns.
    val title = when (href.first) {
        "calendar" -> "Meetings"
        "home" -> "Brief"
        "agent" -> "Agent"
        else -> titleFor(href.toString()).ifEmpty {
            // Used only when titleFor returns empty, e.g. `/deal-rooms/4` reads "Deal rooms". An
            // href with no first segment gets an empty title.
            href.first?.replace('-', ' ')?.replaceFirstChar { it.uppercase() } ?: ""
        }
    }
    // When pushed, the title goes to the page's top bar; otherwise it is drawn
    // as the first list item.
    val pushed = LocalIsPushed.current
    // pageTitle gets the title in both modes; only the top-bar title depends on pushed.
    Page(
        title = if (pushed) title else null,
        header = title,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = padding,
        ) {
            if (!pushed) {
                item { PageTitle(title = title) }
            }
            item { Notice("This part of the workspace is not connected in this build yet.") }
        }
    }
}
