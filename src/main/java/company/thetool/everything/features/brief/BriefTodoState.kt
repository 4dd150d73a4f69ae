/*
 * Defines the cycle that next steps through: Open, InProgress, Done, then back to Open, with
 * Dismissed also returning to Open.
 */
package company.thetool.everything.features.brief

/** State of a [BriefTodo]; [raw] is its serialized value. */
enum class BriefTodoState(val raw: String) {
    Open("open"),
    InProgress("in_progress"),
    Done("done"),
    Dismissed("dismissed");

    val next: BriefTodoState
        get() = when (this) {
            Open -> InProgress
            InProgress -> Done
            Done, Dismissed -> Open
        }

    companion object {
        /**
         * Null or unknown text, such as "closed", yields Open.
         */
        fun of(raw: String?): BriefTodoState = entries.firstOrNull { it.raw == raw } ?: Open
    }
}
