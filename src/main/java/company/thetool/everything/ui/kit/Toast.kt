package company.thetool.everything.ui.kit

import java.util.UUID

/**
 * A single toast. Pass an [action] with [actionTitle] for an inline action
 * button. Default duration is 4000 ms.
 */
data class Toast(
    val message: String,
    val icon: Icon? = null,
    val actionTitle: String? = null,
    val action: (() -> Unit)? = null,
    /** Triggers a warning haptic when shown. */
    val isError: Boolean = false,
    val durationMs: Long = 4_000,
    val id: String = UUID.randomUUID().toString(),
)
