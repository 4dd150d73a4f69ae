package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/**
 * One item of the brief:
 *
 *   { id, title, body, evidence, refs, prompt, state }
 *
 * `refs` holds ids only. `state` is the item's own todo marker.
 */
data class BriefPush(
    val id: String,
    val title: String,
    val body: String,
    val evidence: List<BriefEvidence>,
    val refs: BriefRefs,
    val prompt: String,
    val state: BriefTodoState,
) {
    companion object {
        /**
         * id and title are required, so a missing one throws and fails the whole push. An evidence
         * entry that throws is dropped instead, and body and prompt default to empty.
         */
        fun parse(j: JsonElement): BriefPush = BriefPush(
            id = j.s("id")!!,
            title = j.s("title")!!,
            body = j.s("body") ?: "",
            evidence = j.list("evidence").mapNotNull { runCatching { BriefEvidence.parse(it) }.getOrNull() },
            refs = BriefRefs.parse(j.o("refs")),
            prompt = j.s("prompt") ?: "",
            state = BriefTodoState.of(j.s("state")),
        )
    }
}
