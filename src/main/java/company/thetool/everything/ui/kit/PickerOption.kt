package company.thetool.everything.ui.kit

import androidx.compose.ui.graphics.Color

/**
 * One entry in a picker — a project, an assignee, whatever.
 * The screens' other spellings map onto these (the first one given wins): value → id; title,
 * name → label; leadingIcon, asset → icon; avatar → avatarUrl; filled, showAvatar → isPerson;
 * detail, caption, hint → subtitle; swatch → color; imageUrl → avatarUrl; withAvatar → isPerson.
 * [group] is the heading the option is listed under.
 */
class PickerOption(
    id: String? = null,
    label: String? = null,
    color: Color? = null,
    /** Icon shown for the option. */
    icon: Icon? = null,
    /** Avatar image URL, when the option has one. */
    avatarUrl: String? = null,
    /** The label is a person's name. */
    isPerson: Boolean = false,
    /** Secondary text for the option. */
    subtitle: String? = null,
    value: String? = null,
    title: String? = null,
    name: String? = null,
    leadingIcon: Icon? = null,
    asset: Icon? = null,
    /** Icon shown at the end of the option's row. */
    val trailingIcon: Icon? = null,
    avatar: String? = null,
    filled: Boolean = false,
    showAvatar: Boolean = false,
    detail: String? = null,
    caption: String? = null,
    hint: String? = null,
    swatch: Color? = null,
    /** The heading the option is listed under. */
    val group: String? = null,
    imageUrl: String? = null,
    withAvatar: Boolean = false,
) {
    val id: String = id ?: value ?: ""
    val label: String = label ?: title ?: name ?: ""
    val color: Color? = color ?: swatch
    val icon: Icon? = icon ?: leadingIcon ?: asset
    val avatarUrl: String? = avatarUrl ?: avatar ?: imageUrl
    val isPerson: Boolean = isPerson || filled || showAvatar || withAvatar
    val subtitle: String? = subtitle ?: detail ?: caption ?: hint
}
