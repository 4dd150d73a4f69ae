/*
 * Renders the header of a link's detail view and holds the actions it triggers. setArchived runs
 * in the caller's coroutine scope: it sends a PATCH with the new archived flag, shows a toast, and
 * then calls loadLinkDetail, which refills the caller's shared days, stats and loaded state. The
 * three header rows are separate tap targets: the short URL row hands copying to the caller's
 * onCopy, and the destination row opens the link itself.
 */
package company.thetool.everything.features.growth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Archives or restores the link on the server, then reloads its details.
internal fun setArchived(
    scope: CoroutineScope,
    id: String,
    days: MutableIntState,
    stats: MutableState<SJ?>,
    loaded: MutableState<Boolean>,
    archived: Boolean,
) {
    scope.launch {
        try {
            SettingsHTTP.patch("/api/links/$id", mapOf("archived" to archived))
            GrowthToasts.show(if (archived) "Archived. The link still works." else "Restored")
            // The reload runs only after the PATCH returns, so the refreshed details reflect the
            // new flag; if the PATCH throws, both the success toast and the reload are skipped.
            loadLinkDetail(id, days, stats, loaded)
        } catch (e: Exception) {
            // Any failure in the patch, toast or reload ends here, and the shown state is left as
            // it was.
            GrowthToasts.show("Couldn't update the link", true)
        }
    }
}

internal fun copyShortUrl(context: Context, item: LinkItem) {
    LinkItem.copy(context, item.shortUrl)
}

@Composable
fun LinkHeader(
    item: LinkItem,
    onCopy: () -> Unit,
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            item.name,
            style = Type.pageTitle,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The tap calls the caller's onCopy rather than copying here, so the caller chooses what
        // copying does.
        Row(
            modifier = Modifier.tap(onClick = { onCopy() }),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(item.shortDisplay, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            IconView(Icon.copy, 13.dp, color = Palette.secondary)
        }
        Row(
            modifier = Modifier.tap(onClick = { openLinkFromHeader(context, item) }),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconView(Icon.externalLink, 12.dp, color = Palette.secondary)
            Text(
                LinkItem.display(item.destination),
                style = Type.sans(14.sp, color = Palette.secondary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // listOfNotNull drops the null entries, and the filter then drops empty strings. For
        // example, no source, campaign "spring", no contact and archived true give "spring ·
        // Archived".
        val tags = listOfNotNull(
            item.source?.let { LinkItem.sourceLabel(it) },
            item.campaign,
            item.contactName?.let { "For $it" },
            "Archived".takeIf { item.archived },
        ).filter { it.isNotEmpty() }
        // With no tags, the whole line is left out rather than drawn as an empty Text.
        if (tags.isNotEmpty()) {
            Text(tags.joinToString(" · "), style = Type.sans(13.sp, color = Palette.secondary))
        }
    }
}
