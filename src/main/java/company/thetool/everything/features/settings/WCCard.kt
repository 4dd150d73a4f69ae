/*
 * Renders a settings card inside a SettingsSection: a title and optional detail text in a column,
 * with an optional action beside them, then optional content below. Several parameters are aliases
 * that default to one another, and they are merged into one value each before layout. Detail text
 * can be drawn through CodeText, which turns backtick-delimited segments into code spans.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard

@Composable
internal fun WCCard(
    title: String,
    detail: String? = null,
    subtitle: String? = null,
    detailCode: Boolean = false,
    action: (@Composable () -> Unit)? = null,
    description: String? = null,
    help: String? = description,
    anchor: String? = null,
    id: String? = anchor,
    tag: String? = id,
    spans: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    extra: (@Composable () -> Unit)? = header,
    trailing: (@Composable () -> Unit)? = extra,
    content: (@Composable () -> Unit)? = null,
) {
    // The other names callers give the same arguments.
    @Suppress("NAME_SHADOWING") val detail = detail ?: help
    // Detail is styled as code if either flag is set.
    @Suppress("NAME_SHADOWING") val detailCode = detailCode || spans
    // trailing defaults to extra, which defaults to header, so any of the three can supply the
    // action.
    @Suppress("NAME_SHADOWING") val action = action ?: trailing
    // tag defaults to id, which defaults to anchor, so whichever of them the caller passes becomes
    // the section anchor.
    SettingsSection(subtitle = subtitle, anchor = tag, bare = true) {
        Column(
            Modifier
                .fillMaxWidth()
                .webCard(22.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // weight(1f) gives the text column all remaining width, which pushes the action to
                // the right edge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(title, style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink))
                    detail?.let {
                        // CodeText with size 14 gives a 20sp line height, the same as the plain
                        // branch.
                        if (detailCode) CodeText(it, 14) else Text(it, style = Type.sans(14.sp, color = Palette.secondary).copy(lineHeight = 20.sp))
                    }
                }
                action?.invoke()
            }
            content?.invoke()
        }
    }
}

// Segments between backticks are drawn as monospace code spans.
@Composable
internal fun CodeText(text: String, size: Int) {
    val style = SpanStyle(fontFamily = FontFamily.Monospace, background = Palette.oat, fontSize = (size - 1).sp)
    Text(
        buildAnnotatedString {
            // "use `x` now" splits into "use ", "x", " now", and only odd indices were between
            // backticks; with an unmatched backtick, all text after it is styled as code.
            text.split("`").forEachIndexed { i, part ->
                if (i % 2 == 1) withStyle(style) { append(part) } else append(part)
            }
        },
        style = Type.sans(size.sp, color = Palette.secondary).copy(lineHeight = (size + 6).sp),
    )
}
