package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun customFieldsWithValues(
    scope: CoroutineScope,
    entityType: String,
    id: String,
): Pair<List<SJ>, Map<String, SJ>> {
    // Both lookups start before either is awaited, so the two queries run concurrently. Only the
    // first row of each is used.
    val fieldsD = scope.async {
        SupportService.rows(
            Db.from("custom_fields")
                .select("fields")
                .eq("entity_type", entityType),
        ).firstOrNull()?.get("fields")
    }
    val valuesD = scope.async {
        SupportService.rows(
            Db.from("custom_field_values")
                .select("values")
                .eq("entity_id", id),
        ).firstOrNull()?.get("values")
    }
    // A missing row gives an empty list. Fields are dropped only when hidden is true. sort_order
    // is compared as a number, so "2" sorts before "10".
    val fields = (fieldsD.await()?.array ?: emptyList())
        .filter { it["hidden"].bool != true }
        .sortedBy { it["sort_order"].text?.toDoubleOrNull() }
    // Field values keyed by field id; entries without a field id are skipped
    val values = (valuesD.await()?.array ?: emptyList()).mapNotNull { v ->
        v["field_id"].text?.let { it to v["value"] }
    }.toMap()
    return fields to values
}
