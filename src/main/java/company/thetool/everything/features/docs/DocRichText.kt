/*
 * Holds inline text as an ordered list of runs, each with its own marks, and edits it by offsets
 * into the joined plain text. Every edit measures positions by summing run text lengths while
 * walking the runs in order. Results are new instances; the receiver's run list is only read.
 * splice, split, toggle and plus pass their rebuilt list through merged, so neighbouring non-atom
 * runs with equal marks collapse. The constructor's filter keeps rebuilt lists free of empty text
 * runs.
 */
package company.thetool.everything.features.docs

import kotlin.math.max
import kotlin.math.min

class DocRichText(runs: List<DocInlineRun> = emptyList()) {
    /**
     * Atom runs survive even with empty text, while empty non-atom runs are dropped, so every
     * offset walk below sees only text runs that advance the offset.
     */
    val runs = runs.filter { it.isAtom || it.text.isNotEmpty() }

    constructor(plain: String) : this(if (plain.isEmpty()) emptyList() else listOf(DocInlineRun(plain)))

    val plain: String
        get() = runs.joinToString("") { it.text }

    val isEmpty: Boolean
        get() = runs.isEmpty()

    /**
     * Equality is run by run, so the same plain text cut into different runs compares unequal
     * unless both sides were merged.
     */
    override fun equals(other: Any?): Boolean =
        other is DocRichText && other.runs == runs

    override fun hashCode(): Int = runs.hashCode()

    override fun toString(): String = "DocRichText($runs)"

    // Diffs against the new plain text by common prefix and suffix, then splices the changed middle.
    fun apply(newPlain: String): DocRichText {
        val current = plain
        // Unchanged text returns this same instance.
        if (current == newPlain) return this
        val current_chars = current
        val next_chars = newPlain
        var start = 0
        while (start < current_chars.length &&
            start < next_chars.length &&
            current_chars[start] == next_chars[start]
        ) start++
        var suffix = 0
        // Bounding the suffix by length minus start keeps prefix and suffix from overlapping. For
        // "aa" to "aaa", start is 2 and the suffix stays 0, so "a" is inserted at 2.
        while (suffix < current_chars.length - start &&
            suffix < next_chars.length - start &&
            current_chars[current_chars.length - 1 - suffix] ==
            next_chars[next_chars.length - 1 - suffix]
        ) suffix++
        val end = current_chars.length - suffix
        val insert = next_chars.substring(start, next_chars.length - suffix)
        return splice(start, end, insert)
    }

    /**
     * Atom runs that the range overlaps, or that strictly contain a caret when from equals to, are
     * rebuilt from just their text and marks before cutting. A caret at an atom's first or last
     * offset leaves the atom untouched.
     */
    fun splice(from: Int, to: Int, insert: String): DocRichText {
        var offset = 0
        val clamped = runs.map { run ->
            val end = offset + run.text.length
            val result = if (
                run.isAtom &&
                ((from < end && to > offset) || (from == to && from > offset && from < end))
            ) DocInlineRun(run.text, run.marks) else run
            offset = end
            result
        }
        return DocRichText(clamped).splicePlain(from, to, insert)
    }

    internal fun splicePlain(from: Int, to: Int, insert: String): DocRichText {
        val count = plain.length
        // Clamping makes out-of-range input safe. With 5 characters, from 7 and to 2 become start
        // 5 and end 5, which is a pure append.
        val start = min(from, count)
        val end = min(max(to, start), count)
        val before = mutableListOf<DocInlineRun>()
        val after = mutableListOf<DocInlineRun>()
        var offset = 0
        for (run in runs) {
            val end2 = offset + run.text.length
            // A run ending exactly at start goes wholly to before, including an empty atom sitting
            // there.
            if (end2 <= start) {
                before += run
            } else if (offset >= end) {
                after += run
            } else {
                // A run straddling the range keeps only its head in before and its tail in after,
                // each copied with its original marks.
                if (offset < start) {
                    before += run.copy(text = run.text.substring(0, start - offset))
                }
                if (end2 > end) {
                    after += run.copy(text = run.text.substring(end - offset))
                }
            }
            offset = end2
        }
        val middle = mutableListOf<DocInlineRun>()
        if (insert.isNotEmpty()) {
            // Inserted text inherits neighbouring marks; links only when inside one on both sides.
            var marks = emptyList<DocInlineMark>()
            val prev = before.lastOrNull()
            val next = after.firstOrNull()
            // If the run just before the insert is an atom, nothing is inherited from either side.
            if (prev != null && !prev.isAtom) {
                marks = prev.marks.filter { it.tag != "a" }
                if (next != null && !next.isAtom && next.marks.any { it.tag == "a" } &&
                    prev.marks.any { it.tag == "a" }
                ) marks = prev.marks
            } else if (before.isEmpty() && next != null && !next.isAtom) {
                marks = next.marks.filter { it.tag != "a" }
            }
            middle += DocInlineRun(insert, marks)
        }
        // Merging lets the inserted run fuse with a neighbour whose marks match exactly.
        return DocRichText(before + middle + after).merged()
    }

    fun merged(): DocRichText {
        val merged = mutableListOf<DocInlineRun>()
        for (run in runs) {
            val last = merged.lastOrNull()
            // Atoms never fuse with anything, and marks must be equal as lists, so the same marks
            // in a different order keep runs apart.
            if (last != null && !last.isAtom && !run.isAtom && last.marks == run.marks) {
                merged[merged.lastIndex] = last.copy(text = last.text + run.text)
            } else {
                merged += run
            }
        }
        return DocRichText(merged)
    }

    fun split(offset: Int): Pair<DocRichText, DocRichText> {
        // Both halves come from splicePlain, so a run spanning offset is cut in two. An offset
        // past the end gives the whole text and an empty second half.
        val before = splicePlain(offset, plain.length, "")
        val after = splicePlain(0, offset, "")
        return before to after
    }

    /**
     * Only non-atom runs are split, at each '\n', and the newlines are dropped. For "a\nb\n" the
     * result is "a", "b" and an empty last line. Lines are not merged afterwards.
     */
    fun lines(): List<DocRichText> {
        val result = mutableListOf<MutableList<DocInlineRun>>(mutableListOf())
        for (run in runs) {
            if (run.isAtom || !run.text.contains('\n')) {
                result.last() += run
            } else {
                val parts = run.text.split('\n')
                parts.forEachIndexed { index, part ->
                    if (index > 0) result.add(mutableListOf())
                    if (part.isNotEmpty()) result.last() += DocInlineRun(part, run.marks)
                }
            }
        }
        return result.map { DocRichText(it) }
    }

    operator fun plus(rhs: DocRichText): DocRichText =
        DocRichText(runs + rhs.runs).merged()

    fun toggle(mark: DocInlineMark): DocRichText = toggle(mark, 0, plain.length)

    fun toggle(mark: DocInlineMark, from: Int, to: Int): DocRichText {
        if (from >= to) return this
        val split = mutableListOf<DocInlineRun>()
        var offset = 0
        for (run in runs) {
            val end = offset + run.text.length
            // The first pass cuts text runs at from and to, so each range boundary falls on a run
            // edge.
            if (run.isAtom || end <= from || offset >= to) {
                split += run
            } else {
                val localFrom = maxOf(from, offset) - offset
                val localTo = minOf(to, end) - offset
                if (localFrom > 0) split += run.copy(text = run.text.substring(0, localFrom))
                split += run.copy(text = run.text.substring(localFrom, localTo))
                if (localTo < run.text.length) split += run.copy(text = run.text.substring(localTo))
            }
            offset = end
        }
        val targets = mutableListOf<Int>()
        var cursor = 0
        split.forEachIndexed { index, run ->
            val end = cursor + run.text.length
            // Targets are the non-empty text runs lying wholly inside the range.
            if (!run.isAtom && cursor >= from && end <= to && run.text.isNotEmpty()) targets += index
            cursor = end
        }
        // A range covering only atoms leaves the text as it is.
        if (targets.isEmpty()) return this
        // Presence is judged by tag alone. If every target has the tag, it is removed from all of
        // them; otherwise mark is prepended only where the tag is missing.
        val allHave = targets.all { index -> split[index].marks.any { it.tag == mark.tag } }
        val result = split.mapIndexed { index, run ->
            if (index !in targets) {
                run
            } else if (allHave) {
                run.copy(marks = run.marks.filter { it.tag != mark.tag })
            } else if (run.marks.any { it.tag == mark.tag }) {
                run
            } else {
                run.copy(marks = listOf(mark) + run.marks)
            }
        }
        return DocRichText(result).merged()
    }

    /**
     * True only when at least one touched text run exists and every touched text run has the tag.
     * Atoms are ignored. A caret reads the run that ends at or contains it, so offset 3 between
     * "abc" and "def" checks "abc", and offset 0 returns false.
     */
    fun has(tag: String, from: Int, to: Int): Boolean {
        var cursor = 0
        var existed = false
        for (run in runs) {
            val end = cursor + run.text.length
            val touches = if (from == to) {
                from > cursor && from <= end
            } else {
                end > from && cursor < to
            }
            if (touches && !run.isAtom) {
                if (run.marks.any { it.tag == tag }) existed = true else return false
            }
            cursor = end
        }
        return existed
    }

    val stripped: DocRichText
        get() = DocRichText(plain)

    companion object {
        const val PARAGRAPH_BREAK = "\u0001p"
    }
}
