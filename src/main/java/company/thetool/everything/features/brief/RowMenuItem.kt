package company.thetool.everything.features.brief

import company.thetool.everything.ui.kit.Icon

/** A single entry in a row's menu. */
class RowMenuItem(
    val title: String,
    val icon: Icon?,
    val destructive: Boolean = false,
    val run: () -> Unit,
)
