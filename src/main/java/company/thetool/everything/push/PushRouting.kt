package company.thetool.everything.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Pending tap destination, process-wide. Blank paths are ignored; the
 * consumer takes it once.
 */
object PushRouting {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending

    @Synchronized
    fun post(path: String?) {
        // A null or blank path leaves any earlier pending destination in place.
        if (!path.isNullOrBlank()) _pending.value = path
    }

    /** Take-and-clear — each destination is consumed exactly once. */
    @Synchronized
    fun take(): String? {
        // Two concurrent take() calls cannot both receive the same value.
        val value = _pending.value
        _pending.value = null
        return value
    }
}
