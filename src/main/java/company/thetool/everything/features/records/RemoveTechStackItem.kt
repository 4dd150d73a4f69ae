/*
 * Saves tech_stack without the given item; filterNot drops every equal entry, not just one.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun removeTechStackItem(model: RecordDetailModel, stack: List<JsonObject>, item: JsonObject) {
    val updated = stack.filterNot { it == item }
    model.save("tech_stack", updated)
}
