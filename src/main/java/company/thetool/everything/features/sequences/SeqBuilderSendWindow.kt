/*
 * Edits the send window as two hour menus, start and end. Each reads its hour from the settings
 * and writes it back as a number through store.setSetting under its own key.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.jn
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun SeqBuilderSendWindow(
    settings: J,
    store: SeqBuilderStore,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An unset start shows as 9. That default is only displayed and is not stored until the
        // user picks an hour.
        SeqHourMenu(
            hour = settings.get("send_window_start").double?.toInt() ?: 9,
            onSelect = { hour -> store.setSetting("send_window_start", jn(hour)) },
        )
        Text("to", style = Type.sans(size = 12.sp, color = Palette.secondary))
        // An unset end shows as 17, so a fresh window reads 9 to 17. A stored 17.5 would also show
        // as 17, because toInt truncates.
        SeqHourMenu(
            hour = settings.get("send_window_end").double?.toInt() ?: 17,
            onSelect = { hour -> store.setSetting("send_window_end", jn(hour)) },
        )
    }
}
