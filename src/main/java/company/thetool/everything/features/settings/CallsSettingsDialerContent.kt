/*
 * Shows the dialer settings inside a padded, rounded, bordered card, handing the shared dialer
 * state to DialerBody as a current value plus a setter.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape

/**
 * Padding comes before fillMaxWidth, so the card spans the parent width minus 28dp; clip and
 * border use the same 16dp shape so their corners match.
 */
@Composable
internal fun ColumnScope.CallsSettingsDialerContent(
    dialerSettings: MutableState<DialerSettings>,
) {
    // Outer padded card.
    Column(
        modifier = Modifier
            .padding(14.dp)
            .fillMaxWidth()
            .clip(ContinuousShape(16.dp))
            .background(SettingsTheme.control)
            .border(1.dp, SettingsTheme.controlBorder.copy(alpha = 0.6f), ContinuousShape(16.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each edit replaces the whole DialerSettings value in the state, which recomposes
        // everything that reads it.
        DialerBody(
            dialerSettings.value,
            { next -> dialerSettings.value = next },
        )
    }
}
