package company.thetool.everything.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Font families. No font files ship with the app, so these are the platform's generic faces. */
object Fonts {
    /** The hand-lettered face of the brand mark and the brief's headline. */
    val script: FontFamily = FontFamily.Cursive
}

/** The display serif used for document marks (the platform serif). */
val TexturinaFamily: FontFamily = FontFamily.Serif

/** Tiny monospaced label text, e.g. page numbers over a document. */
val MonoMicro: TextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 10.sp, letterSpacing = 0.6.sp)

/**
 * The app's text styles. The builders ([sans], [mono], [serif]) are plain functions,
 * usable in draw code; a builder given no colour leaves it unspecified, so the text takes its
 * container's colour. The named styles carry Palette colours and are read from composable code.
 */
object Type {
    /**
     * The sans-serif body face. [fontSize], [fontWeight], [tint] and [c] are other spellings of
     * [size], [weight] and [color] that some callers use.
     */
    fun sans(
        size: TextUnit = TextUnit.Unspecified,
        weight: FontWeight? = null,
        color: Color = Color.Unspecified,
        lineHeight: TextUnit = TextUnit.Unspecified,
        fontSize: TextUnit = size,
        fontWeight: FontWeight? = weight,
        tint: Color = color,
        c: Color = tint,
    ): TextStyle = TextStyle(
        color = c,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = FontFamily.Default,
        lineHeight = lineHeight,
    )

    /** [sans] in [color], for callers that pass the colour second. */
    fun sans(size: TextUnit, color: Color): TextStyle = sans(size, null, color)

    /** Monospaced figures and codes; [bold] sets a semibold weight. */
    fun mono(
        size: TextUnit,
        letterSpacing: TextUnit = TextUnit.Unspecified,
        bold: Boolean = false,
        color: Color = Color.Unspecified,
    ): TextStyle = TextStyle(
        color = color,
        fontSize = size,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        letterSpacing = letterSpacing,
    )

    /** The serif display face. */
    fun serif(size: TextUnit, weight: FontWeight? = null, color: Color = Color.Unspecified): TextStyle =
        TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = FontFamily.Serif)

    val body: TextStyle @Composable get() = sans(15.sp, color = Palette.ink, lineHeight = 21.sp)
    val secondary: TextStyle @Composable get() = sans(14.sp, color = Palette.secondary, lineHeight = 19.sp)
    val caption: TextStyle @Composable get() = sans(12.sp, color = Palette.secondary)
    val chip: TextStyle @Composable get() = sans(13.sp, FontWeight.Medium, Palette.ink)
    val pageTitle: TextStyle @Composable get() = sans(28.sp, FontWeight.SemiBold, Palette.ink, 34.sp)
    val sheetTitle: TextStyle @Composable get() = sans(17.sp, FontWeight.SemiBold, Palette.ink)
    /** Small caps-style label over a web card (callers upper-case the text). */
    val cardLabel: TextStyle @Composable get() =
        sans(11.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.7.sp)

    /** A due date as a pill shows it: "Today, 9:00 AM", "Tomorrow, …" or "Mon 12 Jan, …". */
    fun dueLabel(due: LocalDateTime): String {
        val day = when (ChronoUnit.DAYS.between(LocalDate.now(), due.toLocalDate())) {
            0L -> "Today"
            1L -> "Tomorrow"
            -1L -> "Yesterday"
            else -> due.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US))
        }
        return "$day, " + due.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
    }
}

/** Material-style named text sizes. */
object KitType {
    val bodySmall: TextStyle = Type.sans(13.sp, lineHeight = 18.sp)
}
