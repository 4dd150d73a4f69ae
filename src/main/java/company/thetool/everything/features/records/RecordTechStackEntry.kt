package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/** Adds a tool to the tech stack under the "Other" category. */
suspend fun addTechStackEntry(
    model: RecordDetailModel,
    stack: List<JsonObject>,
    name: String,
    domain: String,
) {
    // Builds a new list without changing the passed stack, and does not check for duplicates.
    model.save("tech_stack", stack + rowOf("name" to name, "domain" to domain, "category" to "Other"))
}
