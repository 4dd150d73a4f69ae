/*
 * Renders a wrapping row of toggle pills, one per fixed channel key, and writes selection changes
 * back into the shared channels state, which each pill also reads to show whether it is selected.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

// Canaux — une pastille par canal (icône TemplateChannels.icon()) ; au moins un canal reste sélectionné.
internal class ChannelFlowContent(private val channels: MutableState<List<String>>) {
  @Composable
  operator fun invoke(scope: ColumnScope): Unit =
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      for ((key, label) in listOf(
        "email" to "Email",
        "sms" to "SMS",
        "linkedin" to "LinkedIn",
        "whatsapp" to "WhatsApp",
      )) {
        val icon = TemplateChannels.icon(key)
        val selected = channels.value.contains(key)
        // Keyed on the channel key, so the handler survives recomposition; it reads channels.value
        // at click time, so it never acts on a stale list.
        val onSelect = remember(key) {
          {
            channels.value =
              if (channels.value.contains(key))
                // Example: from ["email", "sms"], tapping SMS gives ["email"]; tapping Email then
                // returns the list unchanged.
                if (channels.value.size > 1) channels.value - key else channels.value
              else channels.value + key
          }
        }
        CTogglePill(
          label = label,
          icon = icon,
          selected = selected,
          onSelect = onSelect,
        )
      }
    }
}
