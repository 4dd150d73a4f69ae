/*
 * Renders a step for picking the date and the time of one LocalDateTime, then going back or
 * confirming. The function holds no state of its own: both pickers read the caller's time and
 * report edits through onChange, so the caller must pass the updated value back in. An optional
 * error line sits between the pickers and the buttons.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PrimaryCapsule
import company.thetool.everything.ui.kit.Type
import java.time.LocalDate
import java.time.LocalDateTime

// --- Date + time step ----------------------------------------------------

@Composable
internal fun DateTimeStep(
    time: LocalDateTime,
    onChange: (LocalDateTime) -> Unit,
    label: String,
    error: String?,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
  Column(
      modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // Date-only inline picker. LocalDate.now() is read again on every recomposition, so the
    // minDate passed in tracks the current day.
    BrandDatePicker(
        value = time,
        onValueChange = onChange,
        label = "",
        parts = DateParts.Date,
        minDate = LocalDate.now(),
        inline = true,
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
      // weight(1f) lets this label take the free width, which pushes the time picker to the row's
      // right edge.
      Text(
          "Time",
          style = Type.sans(size = 13.sp, weight = FontWeight.Medium, color = Palette.secondary),
          modifier = Modifier.weight(1f),
      )
      // Time-only picker that writes through the same onChange as the date picker, so both edits
      // reach the one value the caller holds.
      BrandDatePicker(
          value = time,
          onValueChange = onChange,
          label = "Time",
          parts = DateParts.Time,
      )
    }

    // Shown only when error is non-null; an empty string still adds an empty Text.
    error?.let { msg ->
      Text(msg, style = Type.sans(size = 12.sp, color = Palette.danger))
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
      OatButton(label = "Back", onClick = { onBack() })
      // The spacer takes the leftover width, which keeps Back at the left and the confirm capsule
      // at the right.
      Spacer(Modifier.weight(1f))
      // The success haptic plays before onConfirm on every tap, whatever onConfirm then does.
      PrimaryCapsule(
          title = label,
          onClick = {
            Haptic.success()
            onConfirm()
          },
      )
    }
  }
}
