/*
 * Renders the LinkedIn messaging settings as an enable switch, a max-actions-per-hour slider and a
 * pair of active-hour pickers. Each control reads its current value from the map in auto and falls
 * back to a default when the map or key is absent. On a change, each control passes a map holding
 * only its own key to linkedInIntegrationViewUpdate, along with the shared scope, auto and
 * perHour. The slider works differently: it writes perHour locally on every move and sends the
 * value only when dragging finishes.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

/**
 * When auto.value is null, every control shows its default: enabled, 9 for start and 18 for end;
 * the slider shows whatever perHour already holds.
 */
@Composable
fun ColumnScope.IntegrationsMessagingLinkedInColumnContent(
  scope: CoroutineScope,
  auto: MutableState<SJ?>,
  perHour: MutableFloatState,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(
      "Enable workflow",
      Modifier.weight(1f),
      style = Type.sans(13.sp, fontWeight = FontWeight.Medium, color = Palette.ink)
    )
    // Only an explicit false disables the workflow; a missing flag counts as enabled
    val enabled = !(auto.value?.get("enabled")?.getBool() == false)
    // Toggling sends just the enabled key, not the rest of the settings.
    SettingsSwitch(enabled, contentDescription = "Enable workflow", onChange = { v ->
      linkedInIntegrationViewUpdate(scope, auto, perHour, mapOf("enabled" to v))
    })
  }
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(verticalAlignment = Alignment.Top) {
      Text(
        "Max actions per hour",
        Modifier.weight(1f),
        style = Type.sans(13.sp, color = Palette.ink)
      )
      // The value is already whole because onValueChange rounds it, so toInt here does not drop a
      // fraction.
      Text(
        "${perHour.floatValue.toInt()}",
        style = Type.sans(13.sp, color = Palette.secondary).copy(fontFamily = FontFamily.Monospace)
      )
    }
    // A range of 1 to 40 with 38 steps gives 40 stops, one per integer, and the rounding in
    // onValueChange also snaps any in-between value, for example 12.6 becomes 13.
    Slider(
      value = perHour.floatValue,
      onValueChange = { perHour.floatValue = it.roundToInt().toFloat() },
      valueRange = 1f..40f,
      colors = SliderDefaults.colors(
        thumbColor = Palette.ink,
        activeTrackColor = Palette.ink,
        activeTickColor = Color.Transparent,
        inactiveTrackColor = Palette.oat,
        inactiveTickColor = Color.Transparent
      ),
      steps = 38,
      onValueChangeFinished = {
        Haptic.selection()
        linkedInIntegrationViewUpdate(
          scope,
          auto,
          perHour,
          mapOf("actions_per_hour" to perHour.floatValue.toInt())
        )
      },
    )
    MSText(
      "Applies to sequences, scheduled messages, and all automated LinkedIn activity. Lower = safer.",
      size = 11.5.sp
    )
  }
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text("Active hours", style = Type.sans(13.sp, color = Palette.ink))
    // Option keys are the plain hour strings "0" to "23" and labels are zero-padded, so the hour 7
    // is keyed "7" and shown as "07:00".
    val hourList = (0..23).map { h ->
      PickerOption(
        "$h",
        String.format("%02d:00", h)
      )
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text("From", style = Type.sans(13.sp, color = Palette.secondary))
      // The selection is matched by key, so the stored integer is turned into an unpadded string;
      // an unparseable picked key is sent as 9.
      MSSelect(
        hourList,
        "${auto.value?.get("active_hours_start")?.getInt() ?: 9}",
        onChange = { v ->
          linkedInIntegrationViewUpdate(
            scope,
            auto,
            perHour,
            mapOf("active_hours_start" to (v.toIntOrNull() ?: 9))
          )
        },
        inline = true,
        placeholder = "hour"
      )
      Text("to", style = Type.sans(13.sp, color = Palette.secondary))
      // The same as the start picker, with 18 as both the display default and the fallback when
      // parsing fails.
      MSSelect(
        hourList,
        "${auto.value?.get("active_hours_end")?.getInt() ?: 18}",
        onChange = { v ->
          linkedInIntegrationViewUpdate(
            scope,
            auto,
            perHour,
            mapOf("active_hours_end" to (v.toIntOrNull() ?: 18))
          )
        },
        inline = true,
        placeholder = "hour"
      )
    }
    MSText(
      "LinkedIn actions will only execute during these hours.",
      size = 11.5.sp
    )
  }
}
