/*
 * Labels the call-history chip from notCalledDays and marks it active only when that value is set.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable

@Composable
internal fun NotCalledChip(filter: CallHistoryFilter) {
    // For example, 1 gives "Not called today", 7 gives "Not called in 7d", and null gives "Last
    // called".
    val label = filter.notCalledDays?.let { days ->
        if (days == 1) "Not called today" else "Not called in ${days}d"
    } ?: "Last called"
    MenuChip(label, active = filter.notCalledDays != null)
}
