package company.thetool.everything.ui.kit

import androidx.compose.ui.graphics.Color

/** One entry in a picker — a project, an assignee, whatever. */
data class PickerOption(
    val id: String,
    val label: String,
    val color: Color? = null,
    /** Icon shown for the option. */
    val icon: Icon? = null,
    /** Avatar image URL, when the option has one. */
    val avatarUrl: String? = null,
    /** The label is a person's name. */
    val isPerson: Boolean = false,
    /** Secondary text for the option. */
    val subtitle: String? = null,
)
