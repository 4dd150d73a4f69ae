/*
 * Builds the bar shown above the keyboard as one sideways-scrolling row of round 36dp buttons.
 * Each button only calls back to the caller, and the bar keeps no state of its own. Whether bold,
 * italic or strike shows as lit is worked out again on each composition from the block's text and
 * the selection passed in.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.glass
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

/** The bar over the keyboard while a block has focus: plus menu, bold/italic/strike on the [selection] (lit when
 *  all of it carries the mark), link, indent, task, photo, block menu, undo and done. */
@Composable
fun DocKeyboardBar(
    block: DocBlock?,
    selection: Pair<Int, Int>,
    onTogglePlus: () -> Unit,
    onMark: (DocInlineMark) -> Unit,
    onToggleLink: () -> Unit,
    onIndent: () -> Unit,
    onToggleTask: () -> Unit,
    onPickPhoto: () -> Unit,
    onBlockMenu: () -> Unit,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One round button. When on, the circle fills with ink and the glyph is drawn in onInk;
    // otherwise the background is clear and the glyph is ink. The glyph lambda receives that
    // colour, so text glyphs and icons follow the same rule.
    @Composable
    fun button(label: String, on: Boolean = false, onClick: () -> Unit, glyph: @Composable (Color) -> Unit) =
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(if (on) Palette.ink else Color.Transparent)
                .tap(onClick = onClick).semanticsLabel(label),
            contentAlignment = Alignment.Center,
        ) { glyph(if (on) Palette.onInk else Palette.ink) }

    // A plain icon button, which is never shown as lit.
    @Composable
    fun icon(label: String, icon: Icon, onClick: () -> Unit) = button(label, onClick = onClick) { IconView(icon, 16.dp, tint = it) }

    // The outer padding and the glass capsule sit outside the horizontal scroll and the inner 4dp
    // padding sits inside it. The row can therefore run wider than the screen while its ends stay
    // inset in the capsule.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).glass(capsule, fill = Palette.panel)
            .horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        icon("Add block", Icon.plus, onTogglePlus)
        for ((label, mark, look) in listOf(
            Triple("Bold", DocInlineMark.bold, Type.sans(16.sp, FontWeight.Bold)),
            Triple("Italic", DocInlineMark.italic, Type.sans(16.sp).copy(fontStyle = FontStyle.Italic)),
            Triple("Strikethrough", DocInlineMark.strike, Type.sans(16.sp).copy(textDecoration = TextDecoration.LineThrough)),
        )) {
            // A null block, or text that does not carry the mark over the whole range, leaves the
            // button unlit. Comparing with true turns the nullable result into false.
            val on = block?.text?.has(mark.tag, selection.first, selection.second) == true
            // The button shows the label's first letter, for example "B" for Bold, in that mark's
            // own look, tinted with the on or off colour.
            button(label, on, { onMark(mark) }) { Text(label.take(1), style = look.copy(color = it)) }
        }
        icon("Link", Icon.link, onToggleLink)
        icon("Indent", Icon.chevronRight, onIndent)
        icon("Task", Icon.check, onToggleTask)
        icon("Photo", Icon.camera, onPickPhoto)
        icon("Block menu", Icon.more, onBlockMenu)
        icon("Undo", Icon.undo, onUndo)
        icon("Done", Icon.chevronDown, onDismiss)
    }
}
