package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Palette

/**
 * Shown when no helper is paired: this channel needs a Mac.
 */
@Composable
internal fun ColumnScope.IMessageChannelPanel(openIntegration: (String) -> Unit) {
  MSText("This channel needs a Mac running Everything for Mac.", color = Palette.ink)
  // The button only hands "mac-app" to openIntegration; the caller decides what that opens.
  MSButton(
    label = "Set up Everything for Mac",
    icon = SettingsIconSet.laptop, kind = SettingsButtonKind.Outline,
  ) { openIntegration("mac-app") }
}
