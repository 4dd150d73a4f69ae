/*
 * Describes the outputs a task can produce, each with its stored string and its UI texts, and
 * builds the in-app path for an item once it is produced. A stored string maps back to a kind
 * through the companion lookup, and href then turns the item's id and the task into a route.
 */
package company.thetool.everything.features.tasks

import android.net.Uri

/**
 * What a task can produce, and the page that opens it.
 */
enum class TaskOutputKind(
    val raw: String,
    val label: String,
    val hint: String,
    val openLabel: String,
    val createLabel: String,
) {
    Doc("doc", "Document", "A doc, opened with this task beside it. For research and anything written.", "Open the doc", "Start the doc"),
    Meeting("meeting", "Meeting", "A calendar event at the time this task is due, with the record on it.", "Open the calendar", "Put it on the calendar"),
    Email("email", "Email draft", "A draft addressed to the person on this task, waiting in your mail.", "Open your drafts", "Start the draft"),
    Plan("plan", "Plan", "A shared plan, for a task that is really several steps and other people.", "Open the plan", "Start the plan");

    /** The page for the produced [id]. */
    fun href(id: String, task: TaskItem): String = when (this) {
        Doc -> "/docs/$id"
        Plan -> "/plans/$id"
        // The event id is URL-encoded, and when the task has a due time, the first ten characters
        // of dueAt are appended as the date; with no due time, nothing is added.
        Meeting -> "/calendar?event=${Uri.encode(id)}${task.dueAt?.let { "&date=${it.take(10)}" }.orEmpty()}"
        Email -> "/inbox?threadId=${Uri.encode(id)}"
    }

    companion object {
        /**
         * An unknown string gives null, and the match is exact and case-sensitive.
         */
        fun of(raw: String): TaskOutputKind? = entries.firstOrNull { it.raw == raw }
    }
}
