package company.thetool.everything.features.inbox

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.geometry.Offset as Delta
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle as DayStyle
import java.util.Locale

// Pieces the composer sheets share: the sheet frame, colours, the schedule's days and times.

/** Height of the GIF results box. */
internal val USE_HEIGHT: Dp = 360.dp

/** Keeps a drag that the grid leaves over from moving the sheet under it. */
internal val _consumeDrag = object : NestedScrollConnection {
    override fun onPostScroll(consumed: Delta, available: Delta, source: NestedScrollSource): Delta = available
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = available
}

/** A titled sheet body with a close button. */
@Composable
internal fun SheetShell(onDismiss: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        SheetHeader(title, onDismiss)
        Column(Modifier.padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 16.dp), content = content)
    }
}

/** A one-line text field with [label] as its placeholder. */
@Composable
internal fun Field(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) =
    PlainField(value, onValueChange, placeholder = label, modifier = modifier, singleLine = true)

/** A message centred in the space it is given, while [show] is on. */
@Composable
internal fun CenterMsg(show: Boolean, text: String) {
    if (!show) return
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Text(text, style = Type.sans(14.sp, color = Palette.secondary), textAlign = TextAlign.Center)
    }
}

@Composable internal fun papers(): Typography = MaterialTheme.typography
@Composable internal fun inkSurface(): Color = Palette.card
@Composable internal fun inkMuted(): Color = Palette.secondary
@Composable internal fun inkButtonText(): Color = Palette.ink
@Composable internal fun inkBorderStrong(): Color = Palette.cardBorder

/** The monospaced caption style, with letter spacing and a colour. */
internal object TypeMono {
    fun mono(size: TextUnit, letterSpacing: TextUnit, color: Color) = Type.mono(size, letterSpacing, color = color)
}

/** Shapes by their Compose names. */
internal object ComposeShape {
    fun RoundedCornerShape(radius: Dp): Shape = androidx.compose.foundation.shape.RoundedCornerShape(radius)
}

/** A tap that shrinks the element to [pressedScale] while pressed. */
internal fun Modifier.bounceClick(pressedScale: Float = 0.96f, onClick: () -> Unit): Modifier =
    tap(pressedScale = pressedScale, onClick = onClick)

/** A dashed outline in [color] along [shape]. */
internal fun Modifier.dashedBorder(color: Color, shape: Shape, width: Dp = 1.dp): Modifier = drawBehind {
    val stroke = width.toPx()
    val path = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawBehind)) }
    drawPath(path, color, style = Stroke(stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4 * stroke, 3 * stroke))))
}

/** A check mark drawn in [color]. */
@Composable
internal fun CheckIcon(size: Dp, color: Color, stroke: Dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val path = Path().apply {
            moveTo(w * 0.15f, h * 0.55f)
            lineTo(w * 0.4f, h * 0.8f)
            lineTo(w * 0.85f, h * 0.22f)
        }
        drawPath(path, color, style = Stroke(stroke.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** A capsule button; ink-filled when [isInk]. With no [onClick] it is dimmed and does nothing. */
@Composable
internal fun GlassChip(
    text: String,
    isInk: Boolean = false,
    modifier: Modifier = Modifier,
    alignCenter: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val fill = if (isInk) Palette.ink else Palette.card
    val ink = if (isInk) Palette.ground else Palette.ink
    Box(
        modifier
            .height(44.dp)
            .clip(capsule)
            .background(if (onClick == null) fill.copy(alpha = 0.4f) else fill)
            .tap(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 16.dp),
        contentAlignment = if (alignCenter) Alignment.Center else Alignment.CenterStart,
    ) {
        Text(text, style = Type.sans(14.sp, FontWeight.SemiBold, ink))
    }
}

/** Days a recurring send can fall on, Monday first. */
internal object Recurrence {
    val pickerDays: List<String> = DayOfWeek.entries.map { it.name.lowercase(Locale.ROOT) }

    /** "monday" gives "Mon". */
    fun dayLabel(day: String): String =
        DayOfWeek.valueOf(day.uppercase(Locale.ROOT)).getDisplayName(DayStyle.SHORT, Locale.getDefault())
}

/** A recurring or dated send: the days or ISO dates, the "HH:mm" time and the zone it is meant in. */
data class RecurringSchedule(val days: List<String>, val dates: List<String>, val time: String, val timezone: String)

internal object InboxTimezone {
    /** The zone [id] names, or the device's. */
    fun zoned(id: String?): ZoneId = id?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

    /** A schedule from the picked days or comma-separated dates; null when neither is picked. */
    fun buildRecurring(days: List<String>, dates: String, time: String): RecurringSchedule? {
        val picked = dates.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (days.isEmpty() && picked.isEmpty()) return null
        return RecurringSchedule(days, picked, time, zoned(null).id)
    }

    fun formatZoned(t: LocalDateTime, pattern: String): String = DateTimeFormatter.ofPattern(pattern).format(t)
}

internal object InboxRelativeTime {
    /** "2026-03-05" gives "Thu 5 Mar"; other text is shown as it is. */
    fun shortDateLabel(iso: String): String =
        runCatching { DateTimeFormatter.ofPattern("EEE d MMM").format(LocalDate.parse(iso)) }.getOrDefault(iso)

    /** "14:30" gives "2:30 PM". */
    fun formatTime12h(hhmm: String): String =
        runCatching { DateTimeFormatter.ofPattern("h:mm a").format(LocalTime.parse(hhmm)) }.getOrDefault(hhmm)
}

/** The system date picker, from today on; [onPick] gets the ISO date. */
internal fun showDatePicker(context: Context, onPick: (String) -> Unit) {
    val today = LocalDate.now()
    DatePickerDialog(context, { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d).toString()) }, today.year, today.monthValue - 1, today.dayOfMonth)
        .apply { datePicker.minDate = System.currentTimeMillis() - 1000 }
        .show()
}

/** The system time picker at [hhmm]; [onPick] gets the "HH:mm" chosen. */
internal fun showTimePicker(context: Context, hhmm: String, onPick: (String) -> Unit) {
    val t = runCatching { LocalTime.parse(hhmm) }.getOrDefault(LocalTime.of(9, 0))
    TimePickerDialog(context, { _, h, m -> onPick(String.format(Locale.ROOT, "%02d:%02d", h, m)) }, t.hour, t.minute, false).show()
}
