/*
 * Shows the phone's tunnel-client state as label rows, reading every value from the status state
 * and measuring elapsed time against the now timestamp, so the rows recompose whenever either
 * changes.
 */
package company.thetool.everything.features.linkedin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableLongState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.linkedin.LinkedInTunnelClient
import company.thetool.everything.ui.kit.CardLabel
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.StatusDetails(
    status: State<LinkedInTunnelClient.Status>,
    now: MutableLongState,
) {
    CardLabel("On this phone")
    Spacer(Modifier.height(12.dp))
    // Green only when running and the last heartbeat is not a known failure; a null heartbeat
    // result still counts as healthy.
    StatRow(
        "Status",
        if (status.value.running) "Running" else "Stopped",
        if (status.value.running && status.value.lastHeartbeatOk != false) Palette.sage else Palette.secondary,
    )
    // Shows "Not yet" both when no poll has happened and when ago returns null for the time
    // difference.
    StatRow(
        "Last checked",
        status.value.lastPollAt?.let { ago(now.longValue - it) ?: "Not yet" } ?: "Not yet",
    )
    StatRow("Run today", "${status.value.ranToday}")
    // Turns an action key into a label, so "linkedin_send_message" becomes "Send message".
    status.value.lastAction?.let {
        StatRow(
            "Last action",
            it.removePrefix("linkedin_").replace('_', ' ')
                .replaceFirstChar { c -> c.uppercase() },
        )
    }
    status.value.lastError?.let {
        Text(it, style = Type.caption.copy(color = Palette.danger), modifier = Modifier.padding(top = 6.dp))
    }
}
