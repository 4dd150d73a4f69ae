package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

data class BriefTodo(
    val id: String,
    val title: String,
    val body: String,
    val evidence: List<BriefEvidence>,
    val refs: BriefRefs,
    val state: BriefTodoState,
    val promotedTaskId: String?,
    val dueAt: String?,
    val taskType: String?
) {
    companion object {
        /**
         * Any failure outside the evidence list reaches the caller.
         */
        fun parse(j: JsonElement): BriefTodo = BriefTodo(
            id = j.s("id")!!,
            title = j.s("title")!!,
            body = j.s("body") ?: "",
            // Evidence entries that fail to parse are skipped
            evidence = j.list("evidence").mapNotNull {
                runCatching { BriefEvidence.parse(it) }.getOrNull()
            },
            refs = BriefRefs.parse(j.o("refs")),
            state = BriefTodoState.of(j.s("state")),
            promotedTaskId = j.s("promotedTaskId"),
            dueAt = j.s("dueAt"),
            taskType = j.s("taskType")
        )
    }
}
