package company.thetool.everything.features.tasks

/**
 * The run of text inside a task row. When the title names the linked record, that name
 * becomes a record token in place; when it cannot be located, the record is appended
 * after a " · " separator instead.
 */
class TaskSentence(task: TaskItem) {
    val tokens: List<Token>

    /**
     * The task's trimmed description, only when there is no meaningful title and the
     * sentence is built from the task type; null otherwise.
     */
    val context: String?

    init {
        val record = TaskRecordRef.of(task)
        val title = meaningfulTitle(task)
        val description = task.description?.trim()?.takeIf { it.isNotEmpty() }

        val built = mutableListOf<Token>()
        if (title == null) {
            // No usable wording — the sentence is the type's phrase, with the record
            // (or a neutral noun when there is none) in the middle.
            val (lead, trail, suffix) = phrase(task.taskType)
            built.addAll(words(lead))
            when {
                // With a record the neutral noun is dropped; for an unknown type lead and trail
                // are empty, leaving the record alone.
                record != null -> built.add(Token.Record(record, ""))
                suffix != null -> built.addAll(words(suffix))
            }
            built.addAll(words(trail))
            // The description is kept only here, where the title adds no wording of its own.
            context = description
        } else {
            // The title is kept verbatim.
            val span = record?.let { nameRange(it, title) }
            if (record == null || span == null) {
                built.addAll(words(title))
                if (record != null) {
                    // The name isn't in the title: append the record after a separator.
                    built.add(Token.Word("·"))
                    built.add(Token.Record(record, ""))
                }
            } else {
                // Characters glued to the name (up to the next whitespace) become its suffix.
                val salmon = title.substring(span.last + 1).takeWhile { !it.isWhitespace() }
                val before = title.substring(0, span.first)
                val after = title.substring(span.last + 1).drop(salmon.length)
                built.addAll(words(before))
                built.add(Token.Record(record, salmon))
                built.addAll(words(after))
            }
            context = null
        }
        tokens = built
    }

    sealed interface Token {
        data class Word(val text: String) : Token
        data class Record(val record: TaskRecordRef, val suffix: String) : Token
    }

    companion object {
        /**
         * The task's trimmed title, or null when it is missing, empty, or just restates
         * the task's own label or any task type's label (case-insensitive).
         */
        fun meaningfulTitle(task: TaskItem): String? {
            val clean = task.title?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            if (clean.equals(task.info.label, ignoreCase = true)) return null
            // Checks every type's label, so a title that matches another type's label is also
            // discarded.
            if (TaskTypes.all.values.any { it.label.equals(clean, ignoreCase = true) }) {
                return null
            }
            return clean
        }

        /**
         * Splits on single spaces only; empty pieces from repeated spaces are dropped, so blank
         * text yields no tokens.
         */
        private fun words(text: String): List<Token> =
            text.split(" ").filter { it.isNotEmpty() }.map { Token.Word(it) }

        /**
         * Where the record's name, then its first name, appears in [title] as a whole word
         * (case-insensitive). Names shorter than two characters are skipped. Null when
         * neither is found.
         */
        fun nameRange(record: TaskRecordRef, title: String): IntRange? {
            // The start or end of the title counts as a boundary, as does punctuation such as an
            // apostrophe.
            fun boundary(char: Char?) = char == null || !char.isLetterOrDigit()
            fun findWord(needle: String): IntRange? {
                var from = 0
                while (true) {
                    val at = title.indexOf(needle, from, ignoreCase = true)
                    if (at < 0) return null
                    val before = title.getOrNull(at - 1)
                    val after = title.getOrNull(at + needle.length)
                    if (boundary(before) && boundary(after)) return at until at + needle.length
                    // Resume past a rejected hit: in "Annual call with Ann", Ann at 0 fails on
                    // 'u', and the match is found at 17.
                    from = at + needle.length
                }
            }
            // The full name is tried before the first name, so the longer match wins when both
            // occur.
            for (needle in listOfNotNull(record.name, record.firstName)) {
                // A one-character name would match any standalone letter.
                if (needle.length < 2) continue
                findWord(needle)?.let { return it }
            }
            return null
        }

        /**
         * Task type to the lead-in (the record follows it), the trailing phrase, and — for a
         * record-less task only — a neutral noun that takes the record's place. Unknown types
         * fall back to the type's label alone.
         */
        fun phrase(type: String): Triple<String, String, String?> = when (type) {
            "reply_email", "manual_reply_email" -> Triple("Reply to", "over email", "an email")
            "manual_email", "send_email" -> Triple("Email", "", "someone")
            "send_sms" -> Triple("Text", "", "someone")
            "call" -> Triple("Call", "", "someone")
            "manual_whatsapp", "send_whatsapp" -> Triple("WhatsApp", "", "someone")
            "send_message" -> Triple("Message", "", "someone")
            "linkedin_message" -> Triple("Message", "on LinkedIn", "someone")
            "linkedin_connect" -> Triple("Connect with", "on LinkedIn", "someone")
            "linkedin_post_react" -> Triple("React to a post by", "", "someone")
            "linkedin_post_comment" -> Triple("Comment on a post by", "", "someone")
            "linkedin_voice_note" -> Triple("Send", "a LinkedIn voice note", "someone")
            "linkedin_inmail" -> Triple("Send", "an InMail", "someone")
            "linkedin_video" -> Triple("Send", "a LinkedIn video", "someone")
            "whatsapp_video" -> Triple("Send", "a WhatsApp video", "someone")
            "whatsapp_voice_note" -> Triple("Send", "a WhatsApp voice note", "someone")
            else -> Triple("", "", TaskTypes.info(type).label)
        }
    }
}
