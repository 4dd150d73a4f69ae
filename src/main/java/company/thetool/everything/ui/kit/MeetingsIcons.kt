/*
 * Holds monochrome icon assets and a lazy map from kebab-case names to them.
 */
package company.thetool.everything.ui.kit

import company.thetool.everything.R

/** Meetings icon set, also looked up by name through [byName]. */
object MeetingsIcons {
    val uiMtLayoutGrid = IconAsset(R.drawable.ui_mt_layout_grid, R.drawable.ui_mt_layout_grid, multicolor = false)
    val uiMtList = IconAsset(R.drawable.ui_mt_list, R.drawable.ui_mt_list, multicolor = false)
    val uiMtSlidersHorizontal = IconAsset(R.drawable.ui_mt_sliders_horizontal, R.drawable.ui_mt_sliders_horizontal, multicolor = false)
    /**
     * Each key is the property name in kebab case with the "ui-mt-" prefix, so "ui-mt-list" maps
     * to uiMtList; other names return null.
     */
    val byName: Map<String, IconAsset> by lazy { mapOf("ui-mt-layout-grid" to uiMtLayoutGrid,
    "ui-mt-list" to uiMtList,
    "ui-mt-sliders-horizontal" to uiMtSlidersHorizontal) }
}
