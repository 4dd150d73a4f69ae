package company.thetool.everything.ui.kit

import androidx.compose.ui.unit.Dp

/** Skeleton-rivin sarakkeen otsikko, leveys ja solun muoto. */
data class SkelColumn(val title: String, val width: Dp, val cell: SkelCell)
