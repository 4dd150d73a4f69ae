/*
 * Splits plain-text quoted reply history into QuotedMsg sections by spotting "On … wrote:" lines,
 * forwarded or original message separators, and From/Sent header blocks, and collecting the lines
 * between them as bodies. parse walks the lines once; its local flush closes the current section
 * and resets the shared sender, email and date. gaps runs parse on each Source's quoted text and
 * drops entries already recorded in a set that persists across messages. It then keeps those whose
 * normalized body matches no message's main text, so the order of the messages decides where a
 * quoted message is reported.
 */
package company.thetool.everything.features.inbox

/**
 * Splits a message's quoted history into the individual quoted messages and finds quoted
 * messages that match none of the fetched messages of a thread.
 */
object QuotedThread {

    /**
     * Removes only leading quote markers, so "> > hi" becomes "hi" while a ">" later in the line
     * stays.
     */
    private fun strip(s: String) = s.replace(Regex("^(?:>\\s*)+"), "")

    private fun extractEmail(s: String): String? =
        Regex("<([^>]+@[^>]+)>").find(s)?.groupValues?.get(1)?.trim()

    private fun inferName(sender: String, email: String?): String {
        val bare = Regex("<[^>]+>").replace(sender, "").replace("\"", "").replace("'", "").trim()
        if (bare.isNotEmpty() && !bare.contains("@")) return bare
        val src = email ?: if (sender.contains("@")) sender else return sender
        val local = src.substringBefore('@')
        return local.split('.', '_', '-').filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
    }

    /**
     * Whole-line external-mail warnings, matched after lowercasing, are skipped by parse so they
     * never reach a body.
     */
    private fun isBanner(s: String): Boolean {
        val l = s.lowercase()
        return l.matches(Regex("^external e-?mail$")) ||
            l.matches(Regex("^this (message|e-?mail) came from outside (of )?your organi[sz]ation\\.?$")) ||
            l.contains(Regex("^caution:.*\\b(external|outside)\\b"))
    }

    fun parse(text: String): List<QuotedMsg> {
        val lines = text.replace("\r\n", "\n").split("\n")
        val sections = mutableListOf<QuotedMsg>()
        var sender = ""
        var email: String? = null
        var date = ""
        val body = mutableListOf<String>()

        // A section is emitted only when its body is not blank, but the header fields are reset
        // either way, so a header with no body yields nothing.
        fun flush() {
            val b = body.joinToString("\n").trim()
            if (b.isNotEmpty()) {
                sections.add(
                    QuotedMsg(
                        if (sender.isEmpty()) "" else inferName(sender, email),
                        email,
                        date,
                        b,
                    ),
                )
            }
            body.clear()
            sender = ""; email = null; date = ""
        }

        val caseOn = Regex("^On\\s+(.+?),?\\s+(.+?)\\s+wrote:\\s*$", RegexOption.IGNORE_CASE)
        val forwardHit = Regex("^-{3,}\\s*(Forwarded|Original)\\s*Message\\s*-*", RegexOption.IGNORE_CASE)
        val fromRe = Regex("^From:\\s*(.+)", RegexOption.IGNORE_CASE)
        val sentRe = Regex("^(?:Sent|Date):\\s*(.+)", RegexOption.IGNORE_CASE)
        val continuationRe = Regex("^(To|Cc|Subject|Importance):\\s", RegexOption.IGNORE_CASE)

        var i = 0
        while (i < lines.size) {
            val stripped = strip(lines[i])
            val line = stripped.trim()
            if (isBanner(line)) { i++; continue }

            // "On <date>, Name <email> wrote:"
            val m = caseOn.find(line)
            if (m != null) {
                flush()
                val rest = m.groupValues[1] + ", " + m.groupValues[2]
                email = extractEmail(rest)
                val trailing = Regex("\\s([^<,]+)\\s*<[^>]+>\\s*$").find(rest)?.groupValues?.get(1)?.trim()
                if (!trailing.isNullOrEmpty() && rest.lastIndexOf(trailing) >= 0) {
                    date = rest.substring(0, rest.lastIndexOf(trailing)).replace(Regex(",\\s*$"), "").trim()
                    sender = trailing
                } else {
                    // Without an angle-bracketed address, the regex split is kept as it stands.
                    date = m.groupValues[1]
                    sender = m.groupValues[2].replace(Regex("<[^>]+>"), "").trim()
                }
                i++; continue
            }

            // "-----Original Message-----" / "-----Forwarded Message-----"
            if (forwardHit.containsMatchIn(line)) {
                flush()
                // Looks up to seven lines ahead for From:, then up to three lines after it for
                // Sent: or Date:. i moves to the last header line used, so the loop resumes after
                // it. If no From: is found, only the separator line is consumed.
                for (j in (i + 1) until minOf(i + 8, lines.size)) {
                    val l = strip(lines[j]).trim()
                    val fm = fromRe.find(l)
                    if (fm != null) {
                        email = extractEmail(fm.groupValues[1])
                        sender = fm.groupValues[1].replace(Regex("<[^>]+>"), "").trim()
                        var jj = j + 1
                        var found: String? = null
                        while (jj < minOf(j + 4, lines.size)) {
                            sentRe.find(strip(lines[jj]).trim())?.let { date = it.groupValues[1]; found = "x"; i = jj }
                            if (found != null) break
                            jj++
                        }
                        if (found == null) i = j
                        break
                    }
                }
                i++; continue
            }

            // "From:" header followed by "Sent:"/"Date:" within a few lines
            val fm = fromRe.find(line)
            // A From: line starts a section only if the first non-blank line among the next three
            // is Sent: or Date:. Otherwise the From: line is kept as body text.
            if (fm != null) {
                var found: String? = null
                var jj = i + 1
                while (jj < minOf(i + 4, lines.size)) {
                    val l2 = strip(lines[jj]).trim()
                    if (l2.isEmpty()) { jj++; continue }
                    sentRe.find(l2)?.let {
                        flush()
                        email = extractEmail(fm.groupValues[1])
                        sender = fm.groupValues[1].replace(Regex("<[^>]+>"), "").trim()
                        date = it.groupValues[1]; found = "x"; i = jj
                        // skip the remaining header lines and blank lines
                        while (i + 1 < lines.size) {
                            val next = strip(lines[i + 1]).trim()
                            if (next.isNotEmpty() && !continuationRe.containsMatchIn(next)) break
                            i++
                        }
                    }
                    break
                }
                if (found != null) { i++; continue }
            }

            body.add(stripped)
            i++
        }
        flush()
        // Sections are collected in text order and returned in the reverse order.
        return sections.reversed()
    }

    // --- account-level analysis ---

    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /**
     * One fetched message: its main text, its quoted history, a forwarded flag and the addresses
     * gaps checks against the account.
     */
    data class Source(
        val id: String,
        val main: String,
        val quoted: String?,
        val forwarded: Boolean,
        val from: String?,
        val to: List<String>,
        val cc: List<String>,
    )

    /** Quoted messages per message id that match no fetched message; messages without such gaps are omitted. */
    fun gaps(messages: List<Source>, accountEmail: String?): Map<String, List<QuotedMsg>> {
        val out = linkedMapOf<String, List<QuotedMsg>>()
        val normMain = messages.map { norm(it.main) }
        val seen = mutableSetOf<String>()
        val account = accountEmail?.lowercase()

        // seen persists across iterations, so a quoted message is reported only under the earliest
        // message in list order that quotes it.
        messages.forEachIndexed { idx, m ->
            if (m.quoted.isNullOrEmpty() || m.forwarded) return@forEachIndexed
            var hist = parse(m.quoted)

            // when the account sent or received the first message, its history is only marked as seen
            if (idx == 0 && account != null && messages.size > 1) {
                val fromAcct = m.from?.lowercase() == account
                val ccSelf = m.to.contains(account) || m.cc.contains(account)
                if (fromAcct || ccSelf) {
                    hist.forEach { seen.add(key(it)) }
                    return@forEachIndexed
                }
            }

            hist = hist.filter { h ->
                val k = key(h)
                if (k in seen) false else { seen.add(k); true }
            }
            val real = hist.filter { !matchesReal(normMain, norm(it.body)) }
            if (real.isNotEmpty()) out[m.id] = real
        }
        return out
    }

    /**
     * Matches on equality, or when one text contains the first 80 characters of the other and that
     * other text is at least 12 characters long. For example, "see you monday" (14 characters)
     * matches any main text that contains it.
     */
    private fun matchesReal(realNorms: List<String>, hist: String): Boolean {
        if (hist.isEmpty()) return false
        return realNorms.any { real ->
            if (real.isEmpty()) false
            else hist == real || (hist.length >= 12 && real.contains(hist.take(80))) ||
                (real.length >= 12 && hist.contains(real.take(80)))
        }
    }

    private fun key(h: QuotedMsg) = (h.email ?: h.sender).lowercase() + "|" + norm(h.body).take(80)

    /**
     * Takes the first letters of the first two words, with commas treated as spaces, so "Doe,
     * John" gives "DJ". An empty or blank name gives "?".
     */
    fun initials(name: String): String {
        val words = name.replace(",", " ").split(" ").filter { it.isNotEmpty() }.take(2)
        val s = words.mapNotNull { it.firstOrNull()?.toString() }.joinToString("")
        return s.uppercase().ifEmpty { "?" }
    }
}
