package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/**
 * Full payload for a single brief.
 *
 * All fields default to empty.
 *
 * @property headline Headline text.
 * @property push Push items.
 * @property todos Todo items.
 * @property actions Action items.
 * @property moving Moving items.
 * @property waiting Waiting items.
 * @property week Free-form lines for the week.
 * @property meetingNotes Meeting notes.
 * @property sources Source names.
 */
data class BriefPayload(
    val headline: String = "",
    val push: List<BriefPush> = emptyList(),
    val todos: List<BriefTodo> = emptyList(),
    val actions: List<BriefAction> = emptyList(),
    val moving: List<BriefMoving> = emptyList(),
    val waiting: List<BriefWaiting> = emptyList(),
    val week: List<String> = emptyList(),
    val meetingNotes: List<BriefMeetingNote> = emptyList(),
    val sources: List<String> = emptyList()
) {
    /** True when the headline and every section except meeting notes and sources are empty. */
    fun isEmpty(): Boolean =
        headline.isEmpty() &&
            push.isEmpty() &&
            todos.isEmpty() &&
            actions.isEmpty() &&
            moving.isEmpty() &&
            waiting.isEmpty() &&
            week.isEmpty()

    /**
     * Each list entry is parsed inside its own `runCatching`, so a malformed entry removes only
     * itself and the rest of its list is kept. For example, if `moving` holds three entries and
     * one lacks `id`, its `!!` throws and two entries remain. `week` and `sources` go through
     * `strings` with no per-entry guard. Meeting notes and sources do not count toward `isEmpty`.
     */
    companion object {
        /**
         * Decodes a payload JSON object. Missing `headline` defaults to `""`.
         * Malformed entries inside the object lists are dropped.
         */
        fun parse(j: JsonElement?): BriefPayload = BriefPayload(
            headline = j.s("headline") ?: "",
            push = j.lossy("push") { BriefPush.parse(it) },
            todos = j.lossy("todos") { BriefTodo.parse(it) },
            actions = j.lossy("actions") { BriefAction.parse(it) },
            moving = j.lossy("moving") { BriefMoving.parse(it) },
            waiting = j.lossy("waiting") { BriefWaiting.parse(it) },
            week = j.strings("week"),
            meetingNotes = j.lossy("meetingNotes") { BriefMeetingNote.parse(it) },
            sources = j.strings("sources")
        )
    }
}
