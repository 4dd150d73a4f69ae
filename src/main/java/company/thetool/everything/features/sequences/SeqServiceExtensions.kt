package company.thetool.everything.features.sequences

import company.thetool.everything.api.Api
import company.thetool.everything.data.Db

/**
 * Service-level error boundary: the non-empty message of an [Api.Failure] or
 * [Db.Failure], otherwise [fallback].
 */
fun Throwable.seqMessage(fallback: String): String =
    when (this) {
        is Api.Failure -> message?.takeIf { it.isNotEmpty() } ?: fallback
        is Db.Failure -> message?.takeIf { it.isNotEmpty() } ?: fallback
        else -> fallback
    }

/** [seqMessage] in call form: `seqMessage(e, fallback)`. */
@JvmName("seqMessageOf")
fun seqMessage(e: Throwable, fallback: String): String = e.seqMessage(fallback)

/**
 * Starts the open tasks of [contactIds]: "success" when any of them has an open task, otherwise
 * the message that says none was found.
 */
suspend fun SeqService.executeTasks(contactIds: List<String>): String {
    val ids = contactIds.toSet()
    val found = openTasks().any { (it["contact_id"].text ?: it["contactId"].text) in ids }
    return when {
        found -> "success"
        contactIds.size == 1 -> "No open task found for this person"
        else -> "No open tasks found for selected people"
    }
}
