package company.thetool.everything.nav

import company.thetool.everything.ui.kit.Icon

/**
 * One tile in the workspace launcher grid: where it leads, its label, its
 * [icon] and an optional [imageUrl].
 */
data class GridApp(
    val href: String,
    val label: String,
    val icon: Icon,
    val imageUrl: String? = null,
)
