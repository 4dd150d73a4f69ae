/*
 * Holds a fixed set of drawable-backed icon assets and a string-keyed lookup over them, so each
 * icon can be reached by a hyphenated name as well as by its property.
 */
package company.thetool.everything.ui.kit

import company.thetool.everything.R

object TasksIcons {
    /**
     * Every asset here passes the same drawable twice and false as its third argument.
     */
    val uiTkBookmark = IconAsset(R.drawable.ui_tk_bookmark, R.drawable.ui_tk_bookmark, false)
    val uiTkChevronsUpDown = IconAsset(R.drawable.ui_tk_chevrons_up_down, R.drawable.ui_tk_chevrons_up_down, false)
    val uiTkCircleDot = IconAsset(R.drawable.ui_tk_circle_dot, R.drawable.ui_tk_circle_dot, false)
    val uiTkHammer = IconAsset(R.drawable.ui_tk_hammer, R.drawable.ui_tk_hammer, false)
    val uiTkLayoutGrid = IconAsset(R.drawable.ui_tk_layout_grid, R.drawable.ui_tk_layout_grid, false)
    val uiTkList = IconAsset(R.drawable.ui_tk_list, R.drawable.ui_tk_list, false)
    val uiTkRepeat = IconAsset(R.drawable.ui_tk_repeat, R.drawable.ui_tk_repeat, false)
    val uiTkSlidersHorizontal = IconAsset(R.drawable.ui_tk_sliders_horizontal, R.drawable.ui_tk_sliders_horizontal, false)

    /** name → IconAsset lookup. */
    val byName: Map<String, IconAsset> by lazy {
        // The map is built on first access, after the properties above exist. Its keys mirror the
        // drawable names with hyphens for underscores, and an unknown name gives null from get.
        mapOf(
            "ui-tk-bookmark" to uiTkBookmark,
            "ui-tk-chevrons-up-down" to uiTkChevronsUpDown,
            "ui-tk-circle-dot" to uiTkCircleDot,
            "ui-tk-hammer" to uiTkHammer,
            "ui-tk-layout-grid" to uiTkLayoutGrid,
            "ui-tk-list" to uiTkList,
            "ui-tk-repeat" to uiTkRepeat,
            "ui-tk-sliders-horizontal" to uiTkSlidersHorizontal
        )
    }
}
