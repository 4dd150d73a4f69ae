package company.thetool.everything.features.agent

/**
 * A deliberately small markdown block parser.
 *
 * Inline markup (bold, italic, inline code, links) is left in the block text.
 */
object AgentMarkdownParser {

    sealed class Block {
        data class Heading(val level: Int, val text: String) : Block()
        data class Paragraph(val text: String) : Block()
        /** start == null for bullets, a number for an ordered list. */
        data class ListBlock(val start: Int?, val items: List<String>) : Block()
        data class Quote(val lines: List<String>) : Block()
        data class Code(val lang: String, val source: String, val closed: Boolean) : Block()
        data class Table(
            val header: List<String>,
            val align: List<Align>,
            val rows: List<List<String>>,
        ) : Block()
        data object Rule : Block()
    }

    enum class Align { Left, Center, Right }

    private val divider = Regex("""^\s*\|?\s*:?-{2,}:?\s*(\|\s*:?-{2,}:?\s*)*\|?\s*$""")
    private val ruleLine = Regex("""^\s*(-{3,}|\*{3,}|_{3,})\s*$""")
    private val bullet = Regex("""^\s*[-*]\s+""")
    private val ordered = Regex("""^\s*\d+[.)]\s+""")
    private val fenceOpen = Regex("""^```(\S*)\s*$""")
    private val fenceClose = Regex("""^```\s*$""")
    private val heading = Regex("""^#{1,6}\s+""")
    private val quote = Regex("""^>\s?""")

    /** Lines that end one paragraph and start another block. */
    private val paraBreak =
        Regex("""^```|^#{1,6}\s|^>\s?|^\s*[-*]\s+|^\s*\d+[.)]\s+|^\s*\|""")

    private fun splitRow(line: String): List<String> {
        var t = line.trim()
        if (t.startsWith("|")) t = t.substring(1)
        if (t.endsWith("|")) t = t.substring(0, t.length - 1)
        return t.split("|").map { it.trim() }
    }

    private fun cellAlign(spec: String): Align {
        val s = spec.trim()
        return when {
            s.startsWith(":") && s.endsWith(":") -> Align.Center
            s.endsWith(":") -> Align.Right
            else -> Align.Left
        }
    }

    /**
     * Which columns hold mostly numeric values.
     *
     * A column is numeric when at least 60% of its non-empty cells look like
     * a value rather than a word.
     */
    fun numericColumns(header: List<String>, rows: List<List<String>>): List<Boolean> =
        header.indices.map { col ->
            val cells = rows.map { row -> row.getOrElse(col) { "" }.trim() }
                .filter { it.isNotEmpty() }
            // A column with no non-empty cells is never numeric; rows shorter than the header read
            // as "".
            if (cells.isEmpty()) false
            else {
                val numeric = cells.count { it.matches(numericCell) }
                // Placeholders such as "n/a" or "—" count as numeric. For example ["12", "n/a",
                // "word"] gives 2/3 ≈ 0.67, so the column is numeric.
                numeric > 0 && numeric.toDouble() / cells.size >= 0.6
            }
        }

    private val numericCell =
        Regex("""^[-+]?[$€£₪]?\s?\d[\d,\s]*(?:\.\d+)?\s?[%kKmMbB]?$|^(?:not set|—|-|n/a)$""",
            RegexOption.IGNORE_CASE)

    /**
     * Parse [text] into blocks.
     *
     * [streaming] matters: when an answer is still arriving we want to render
     * whatever is already there. A table whose header row exists but whose
     * divider has not streamed in yet would otherwise parse as a paragraph;
     * it is held open as a table instead.
     */
    fun blocks(text: String, streaming: Boolean = false): List<Block> {
        val lines = text.replace("\r\n", "\n").split("\n")
        val out = mutableListOf<Block>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()

            if (trimmed.isEmpty()) { i++; continue }

            // Fenced code - closes unless the answer stops mid-stream.
            fenceOpen.find(line)?.let { m ->
                val lang = m.groupValues[1].trim()
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !fenceClose.matches(lines[i])) {
                    body.add(lines[i]); i++
                }
                // closed is false only when the text ran out before a closing fence. i then steps
                // past the end, which ends the outer loop.
                val closed = i < lines.size
                i++ // swallow the closing fence if present
                out.add(Block.Code(lang, body.joinToString("\n"), closed))
                continue
            }

            if (heading.containsMatchIn(line)) {
                // The heading regex requires whitespace after the hashes, so "#tag" is not a
                // heading. The level is the number of leading '#', at most 6.
                val level = heading.find(line)!!.value.count { it == '#' }
                out.add(Block.Heading(level, line.substring(heading.find(line)!!.range.last + 1)))
                i++
                continue
            }

            if (ruleLine.containsMatchIn(line)) { out.add(Block.Rule); i++; continue }

            // A table needs both a header row and a divider under it. While
            // streaming, the divider may not have arrived yet; hold back only
            // when the text after this row is all still pending.
            if (trimmed.startsWith("|") && trimmed.drop(1).contains("|")) {
                // The divider must be the line directly under the header; a blank line between
                // them prevents a table.
                val dividerAt = if (i + 1 < lines.size && lines[i + 1].let { divider.containsMatchIn(it) }) i + 1 else -1
                val canHold = if (streaming) {
                    // Hold only when nothing after the header row has settled
                    // enough to contradict a table: no full following line, or
                    // a following line that is itself a partial divider.
                    fun endsAt(idx: Int): Boolean = idx >= lines.size || lines.drop(idx).all { it.isBlank() }
                    // Worked case: "| a | b |\n|--" gives a partial divider on the last line, so
                    // the table is held. Here i jumps to lines.size and the partial divider line
                    // is never rendered.
                    endsAt(i + 1) ||
                        (i + 1 < lines.size && lines[i + 1].matches(Regex("""^[\s|:-]+$""")) && endsAt(i + 2))
                } else trimmed.endsWith("|") && i + 1 >= lines.size
                if (dividerAt != -1 || canHold) {
                    val header = splitRow(line)
                    val align = if (dividerAt == -1) header.map { Align.Left }
                                else splitRow(lines[dividerAt]).map { cellAlign(it) }
                    // With no divider, the held header is the end of the text, so nothing after it
                    // is parsed.
                    i = if (dividerAt == -1) lines.size else dividerAt + 1
                    val rows = mutableListOf<List<String>>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        val cells = splitRow(lines[i]).toMutableList()
                        i++
                        while (cells.size < header.size) cells.add("")
                        // Every row gets exactly header.size cells: short rows are padded with ""
                        // and extra cells are dropped.
                        rows.add(cells.take(header.size))
                    }
                    out.add(Block.Table(header, align, rows))
                    continue
                }
            }

            if (quote.containsMatchIn(line)) {
                val acc = mutableListOf<String>()
                while (i < lines.size && quote.containsMatchIn(lines[i])) {
                    acc.add(quote.replaceFirst(lines[i], "")); i++
                }
                out.add(Block.Quote(acc))
                continue
            }

            if (bullet.containsMatchIn(line)) {
                val items = mutableListOf<String>()
                while (i < lines.size && bullet.containsMatchIn(lines[i])) {
                    items.add(bullet.replaceFirst(lines[i], "")); i++
                }
                out.add(Block.ListBlock(null, items))
                continue
            }

            if (ordered.containsMatchIn(line)) {
                // toIntOrNull falls back to 1 when the digits overflow Int.
                val start = Regex("""^\s*(\d+)[.)]\s+""").find(line)!!.groupValues[1].toIntOrNull() ?: 1
                val items = mutableListOf<String>()
                while (i < lines.size && ordered.containsMatchIn(lines[i])) {
                    items.add(ordered.replaceFirst(lines[i], "")); i++
                }
                out.add(Block.ListBlock(start, items))
                continue
            }

            // Paragraph: gather until a blank line or the start of another block.
            val paragraph = mutableListOf(lines[i])
            i++
            while (i < lines.size) {
                val next = lines[i]
                // ruleLine is checked on its own because paraBreak's dash bullet needs whitespace
                // after the dash. A "---" line would otherwise be joined into the paragraph.
                if (next.isBlank() || paraBreak.containsMatchIn(next) || ruleLine.containsMatchIn(next)) break
                paragraph.add(next)
                i++
            }
            // Line breaks inside a paragraph become single spaces.
            out.add(Block.Paragraph(paragraph.joinToString(" ")))
        }
        return out
    }

    /**
     * Repair a streaming answer so the part we already have renders cleanly.
     *
     * While tokens arrive the text passes through half-finished structures:
     * a bare list or heading marker, a table row with only its opening pipe,
     * an unfinished link, a trailing `**`. A trailing line that is only a
     * marker or a bare table start is held back; otherwise its dangling
     * inline markup is removed.
     */
    fun trimOpenTail(text: String): String {
        val lastNl = text.lastIndexOf('\n')
        // With no newline, head is empty and the whole text is the tail.
        val head = if (lastNl >= 0) text.substring(0, lastNl + 1) else ""
        val tail = text.substring(lastNl + 1)

        // Balance fences: an odd count in `head` means a block is still open,
        // and that is fine (rendering streams into the open block).
        val open = head.split("\n").count { it.startsWith("```") } % 2 == 1
        // Only column-0 fences in head are counted. An unclosed fence leaves the whole text,
        // including the tail, untouched.
        if (open) return text

        // A fence starting on the trailing line is left as it is.
        if (Regex("""^\s*```""").containsMatchIn(tail)) return text

        // The tail is only a marker with no content yet. Hold it back.
        if (tail.matches(Regex("""^\s*(#{1,6}|[-*+]|\d+[.)]|>|~{1,2}|`{1,2})\s*$"""))) return head
        // A table row that has no cell separator yet. Hold it back.
        if (Regex("""^\s*\|""").containsMatchIn(tail) && tail.trim().drop(1).contains("|").not()) return head

        // Keep a leading list/quote/heading marker out of the repair below.
        val prefixMatch = Regex("""^\s*(?:[-*+]\s+|\d+[.)]\s+|>\s?|#{1,6}\s+)?""").find(tail)
        // The optional group always matches, so prefix may be empty. Keeping it aside stops a "* "
        // bullet marker from being counted as an unpaired "*" and removed.
        val prefix = prefixMatch?.value.orEmpty()
        val body = tail.drop(prefix.length)

        // An unfinished link is repaired rather than held back, so its words
        // show while the rest streams in.
        val repaired = body
            // `[partial link` -> keep the words, drop the unfinished target
            .replace(Regex("""\[([^\]]*)\]\([^)]*$"""), "$1")
            // `[partial label` -> just the label
            .replace(Regex("""\[([^\]]*)$"""), "$1")

        // Then the plain pairs.
        var body2 = repaired
        // Order matters. "**" is repaired before "*" because the "*" count includes the stars of
        // every "**". For "a **b" the bold opener is removed, giving "a b", and "*" then counts
        // zero. With "*" first, the two stars would count as even and stay.
        for (pair in listOf("**", "~~", "`", "*")) {
            // Counts non-overlapping occurrences, e.g. "x**y**z**" splits into four parts, so the
            // count is 3 and the last "**" is removed.
            val count = body2.split(pair).size - 1
            if (count % 2 == 1) {
                // Remove the dangling opener.
                val idx = body2.lastIndexOf(pair)
                if (idx >= 0) body2 = body2.removeRange(idx, idx + pair.length)
            }
        }
        return head + prefix + body2
    }
}
