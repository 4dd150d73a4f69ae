package company.thetool.everything.features.search

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

/** Closes the search sheet and drops any pending pick. */
internal fun closeSearch(nav: AppNav) = nav.closeSearch()

/** Runs a row: an action runs in place, every other row opens its page and closes search. */
internal fun activate(nav: AppNav, context: Context, row: SRow) {
    val href = when (val k = row.kind) {
        is RowKind.Action -> {
            closeSearch(nav)
            k.a.run(context)
            return
        }
        is RowKind.Recent -> k.e.href
        is RowKind.PageRow -> k.p.href
        is RowKind.MeetingRow -> k.m.calendarEventId
            ?.let { "/calendar?event=$it&date=${k.m.startAt.take(10)}" } ?: "/calendar"
        is RowKind.Result -> k.r.target
    }
    closeSearch(nav)
    nav.open(href)
}

/** The header's submit runs the row the same way a tap does. */
internal fun activateSearch(nav: AppNav, context: Context, row: SRow) = activate(nav, context, row)

/** Where a result opens: its own href, else the record page its type names. */
internal val SearchResult.target: String
    get() = if (opens) href else when (type) {
        "contact" -> "/people/$rawId"
        "company", "customer" -> "/companies/$rawId"
        "deal" -> "/deals/$rawId"
        else -> "/$type"
    }

/** A person's picture or initials, for platform and record rows. */
@Composable
internal fun SearchAvatar(name: String?, imageUrl: String?, size: Dp) = Avatar(name, imageUrl, size)

/** Three placeholder rows while the first results load. */
@Composable
internal fun SearchSkeletonRows() {
    SkelRows(count = 3, lead = SkelLead.Avatar(28.dp), horizontalPadding = 16.dp, verticalPadding = 8.dp)
}

/** One search row: its picture or icon, title and second line, highlighted when [selected]. */
@Composable
internal fun RowView(row: SRow, selected: Boolean, onClick: () -> Unit) {
    val (title, line) = when (val k = row.kind) {
        is RowKind.Action -> k.a.title to k.a.subtitle
        is RowKind.Recent -> k.e.title to k.e.subtitle
        is RowKind.PageRow -> k.p.title to k.p.subtitle
        is RowKind.MeetingRow -> (k.m.title ?: "Meeting") to listOfNotNull(k.m.timeLine.ifEmpty { null }, k.m.guestName).joinToString(" · ")
        is RowKind.Result -> k.r.title to (k.r.roleLine.ifEmpty { null } ?: k.r.subtitle ?: SearchType.of(k.r.type).label)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(10.dp))
            .background(if (selected) Adaptive.current(SearchTheme.well) else Color.Transparent)
            .tap(pressedScale = 1f, onClick = onClick)
            .semanticsLabel(title)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RowLead(row.kind)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(title, style = SearchTheme.title(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!line.isNullOrEmpty()) Text(line, style = SearchTheme.line(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun RowLead(kind: RowKind) {
    when (kind) {
        is RowKind.Recent -> when (kind.e.type) {
            "company" -> CompanyLogo(kind.e.title, kind.e.domain, 28.dp, logoUrl = kind.e.imageUrl)
            "contact" -> Avatar(kind.e.title, kind.e.imageUrl, 28.dp)
            else -> LeadIcon(SearchType.of(kind.e.type).icon)
        }
        is RowKind.Result -> when {
            kind.r.type == "contact" -> Avatar(kind.r.title, kind.r.imageUrl, 28.dp)
            kind.r.type == "company" || kind.r.type == "customer" ->
                CompanyLogo(kind.r.title, kind.r.domain, 28.dp, logoUrl = kind.r.logoUrl)
            else -> LeadIcon(SearchType.of(kind.r.type).icon)
        }
        is RowKind.Action -> LeadIcon(kind.a.icon)
        is RowKind.PageRow -> LeadIcon(kind.p.icon)
        is RowKind.MeetingRow -> LeadIcon(Icon.calendar)
    }
}

@Composable
private fun LeadIcon(icon: Icon) {
    Box(
        Modifier.size(28.dp).clip(ContinuousShape(8.dp)).background(Adaptive.current(SearchTheme.well)),
        contentAlignment = Alignment.Center,
    ) { IconView(icon, 15.dp) }
}
