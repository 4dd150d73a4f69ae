package company.thetool.everything.ui.kit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Singleton toast hub. Always holds at most two toasts; a new toast is put
 * in front and the oldest one is dropped. Each toast dismisses itself after
 * its duration.
 *
 * Usage:
 *   Toasts.show(Toast(message = "Saved"))
 *   Toasts.show(Toast(
 *     message = "Deleted",
 *     actionTitle = "Undo",
 *     action = { restore(...) },
 *   ))
 */
object Toasts {
    /**
     * SupervisorJob keeps one failed timer from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _items = MutableStateFlow<List<Toast>>(emptyList())
    val items: StateFlow<List<Toast>> = _items

    fun show(toast: Toast) {
        if (toast.isError) Haptic.warning()
        // Newest first, capped at two: showing C over [B, A] gives [C, B], and A's timer still
        // runs.
        _items.value = (listOf(toast) + _items.value).take(2)
        scope.launch {
            delay(toast.durationMs)
            // Matched by id, so this does nothing for a toast already dropped or dismissed; timers
            // are never cancelled.
            dismiss(toast.id)
        }
    }

    fun show(message: String, icon: Icon? = null, isError: Boolean = false) =
        show(Toast(message = message, icon = icon, isError = isError))

    fun error(message: String) = show(Toast(message = message, isError = true))

    fun dismiss(id: String) {
        _items.value = _items.value.filterNot { it.id == id }
    }
}
