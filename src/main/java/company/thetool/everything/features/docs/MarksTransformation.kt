package company.thetool.everything.features.docs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration

/**
 * Styles the rich text as the user types:
 *  - inline marks (strikethrough / bold / italic / underline / link / code / mark) are *applied*
 *    to the visible text, not written out;
 *  - atoms (other than `<br` ones) show their text in the accent colour.
 *
 * The edited text is expected to be one leading character followed by the model's run texts
 * concatenated; if it isn't, or no run has marks or atoms, the text is left unstyled.
 */
class MarksTransformation(
    private val model: DocRichText,
    private val accent: Color,
    private val code: Color,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        // Run offsets only line up when the text past the leading character equals model.plain;
        // otherwise styles would land on the wrong characters. With no marks or atoms there is
        // nothing to add, so building is skipped.
        if (text.text.drop(1) != model.plain || model.runs.none { it.marks.isNotEmpty() || it.isAtom }) {
            return TransformedText(text, OffsetMapping.Identity)
        }
        val out = AnnotatedString.Builder(text.text)
        // Starts at 1 to skip the leading character, which is never styled.
        var off = 1
        for (r in model.runs) {
            val len = r.text.length
            val start = off; val end = off + len
            // Empty runs are skipped so no zero-length spans are added.
            if (start < end) {
                for (m in r.marks) spanFor(m.tag)?.let { out.addStyle(it, start, end) }
                // `!= true` means an atom whose atom value is null still gets the accent colour.
                if (r.isAtom && r.atom?.startsWith("<br") != true) {
                    out.addStyle(SpanStyle(color = accent, fontWeight = FontWeight.Medium), start, end)
                }
            }
            off = end
        }
        // Identity mapping holds because only styles are added; the characters never change.
        return TransformedText(out.toAnnotatedString(), OffsetMapping.Identity)
    }

    private fun spanFor(tag: String) = when (tag) {
        "strong", "b" -> SpanStyle(fontWeight = FontWeight.Bold)
        "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
        "u" -> SpanStyle(textDecoration = TextDecoration.Underline)
        "a" -> SpanStyle(color = accent, textDecoration = TextDecoration.Underline)
        "del", "strike", "s" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
        "code" -> SpanStyle(fontFamily = FontFamily.Monospace, background = code)
        "mark" -> SpanStyle(background = Color(0x55F5D76E))
        else -> null
    }

    // Equality on model, accent and code so it's not reapplied unless one of them changed.
    override fun equals(other: Any?) = other is MarksTransformation && other.model == model && other.accent == accent && other.code == code
    /**
     * Hashing on model alone stays consistent with equals, since equal instances share the model.
     */
    override fun hashCode() = model.hashCode()
}
