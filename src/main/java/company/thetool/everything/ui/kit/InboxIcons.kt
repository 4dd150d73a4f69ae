/*
 * Declares monochrome icon assets, which IconView tints, as properties, plus a map that finds them
 * by kebab-case name.
 */
package company.thetool.everything.ui.kit

import company.thetool.everything.R

/** Inbox icon set, also looked up by name through [byName]. */
object InboxIcons {
    val uiIbCoffee = IconAsset(R.drawable.ui_ib_coffee, R.drawable.ui_ib_coffee, multicolor = false)
    val uiIbEmbeddedView = IconAsset(R.drawable.ui_ib_embedded_view, R.drawable.ui_ib_embedded_view, multicolor = false)
    val uiIbPanelRightOpen = IconAsset(R.drawable.ui_ib_panel_right_open, R.drawable.ui_ib_panel_right_open, multicolor = false)
    val uiIbPersonCheck = IconAsset(R.drawable.ui_ib_person_check, R.drawable.ui_ib_person_check, multicolor = false)
    /**
     * The map is built lazily on first access, and each key is "ui-ib-" plus the icon's name; an
     * unknown name gives null from get.
     */
    val byName: Map<String, IconAsset> by lazy { mapOf("ui-ib-coffee" to uiIbCoffee,
    "ui-ib-embedded-view" to uiIbEmbeddedView,
    "ui-ib-panel-right-open" to uiIbPanelRightOpen,
    "ui-ib-person-check" to uiIbPersonCheck) }
}
