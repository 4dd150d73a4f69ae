package company.thetool.everything.ui.kit

import java.util.UUID

/**
 * A single toast. Pass an [action] with [actionTitle] for an inline action
 * button. Default duration is 4000 ms.
 * The screens' other spellings map onto these (the first one given wins): text, title → message;
 * actionLabel → actionTitle; onAction → action; error → isError; duration, durationMillis,
 * dismissMs → durationMs; plain = true drops the icon and the action.
 */
class Toast(
    message: String? = null,
    icon: Icon? = null,
    actionTitle: String? = null,
    action: (() -> Unit)? = null,
    /** Triggers a warning haptic when shown. */
    isError: Boolean = false,
    durationMs: Long? = null,
    val id: String = UUID.randomUUID().toString(),
    text: String? = null,
    title: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    error: Boolean = false,
    duration: Long? = null,
    durationMillis: Long? = null,
    dismissMs: Long? = null,
    plain: Boolean = false,
) {
    val message: String = message ?: text ?: title ?: ""
    val icon: Icon? = if (plain) null else icon
    val actionTitle: String? = if (plain) null else actionTitle ?: actionLabel
    val action: (() -> Unit)? = if (plain) null else action ?: onAction
    val isError: Boolean = isError || error
    val durationMs: Long = durationMs ?: duration ?: durationMillis ?: dismissMs ?: 4_000
}
