package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import company.thetool.everything.features.settings.SJ

/** Marks [value] as the row whose menu is open. */
internal fun <T> setMenuFor(menuFor: MutableState<T>, value: T) {
    menuFor.value = value
}

/** The rows with the one whose id is [id] given [fields]; other rows as they are. */
internal fun List<SJ>.replacing(id: String, fields: Map<String, Any?>): List<SJ> = map { r ->
    if (r["id"].str == id) fields.entries.fold(r) { n, (k, v) -> n.with(k, v) } else r
}

/** The node's text, "" when absent. */
internal fun SJ.getStr(): String = str

private val markdownInline = Regex("""\*\*(.+?)\*\*|\*(.+?)\*|_(.+?)_""")
private val markdownHeading = Regex("""^\s*#{1,6}\s+""")
private val markdownBullet = Regex("""^(\s*)[-*]\s+""")

/**
 * Light markdown for job descriptions: `**bold**`, `*italic*` / `_italic_`, `# ` headings (bold)
 * and `- ` / `* ` bullets (shown as "•"). Everything else is plain text.
 */
internal fun markdownLite(s: String): AnnotatedString = buildAnnotatedString {
    s.lines().forEachIndexed { i, raw ->
        if (i > 0) append('\n')
        var line = raw
        val heading = markdownHeading.find(line)
        if (heading != null) {
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(line.substring(heading.range.last + 1)) }
            return@forEachIndexed
        }
        markdownBullet.find(line)?.let { b ->
            append(b.groupValues[1] + "• ")
            line = line.substring(b.range.last + 1)
        }
        var pos = 0
        for (m in markdownInline.findAll(line)) {
            append(line.substring(pos, m.range.first))
            val bold = m.groups[1]?.value
            if (bold != null) withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(bold) }
            else withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(m.groups[2]?.value ?: m.groups[3]?.value ?: "") }
            pos = m.range.last + 1
        }
        append(line.substring(pos))
    }
}
