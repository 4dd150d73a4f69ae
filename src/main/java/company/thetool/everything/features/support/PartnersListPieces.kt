package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Eyebrow
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.SkeletonPulse

// The rows of the partners list content (PartnersScreenBoxContent) around its table, and the table's header and
// cells, drawn over the partners table's own columns (partnerColumns) and cells (PartnerCell).

@Composable
internal fun PartnersTitle() = PageTitle("Partners")

@Composable
internal fun PartnersHeader() {
    Box(Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 8.dp)) { Eyebrow("All partners") }
}

@Composable
internal fun PartnersEmpty() {
    Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 16.dp)) { SupportQuiet("No partners yet.") }
}

@Composable
internal fun PartnersNoMatches() {
    Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 16.dp)) { SupportQuiet("No partners match your search.") }
}

@Composable
internal fun PartnersSkeletonTitle() {
    SkeletonPulse { Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp)) { SkelLine(140.dp, 22.dp) } }
}

/** The frozen first cell: the partner's name and territory. */
@Composable
internal fun PartnerNameCell(row: PartnerRow) {
    Box(Modifier.padding(horizontal = 12.dp)) { PartnerCell(partnerColumns.first().first, row) }
}

/** The scrolling columns' headers, after the frozen name column. */
@Composable
internal fun PartnersTableHeader() {
    partnerColumns.drop(1).forEach { (_, head) -> PinnedTableStyle.Head(head.first, head.second.dp) }
}

@Composable
internal fun PartnerRowCells(row: PartnerRow) {
    partnerColumns.drop(1).forEach { (key, head) ->
        Box(Modifier.width(head.second.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) { PartnerCell(key, row) }
    }
}
