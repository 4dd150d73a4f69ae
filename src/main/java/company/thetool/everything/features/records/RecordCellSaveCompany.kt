package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

// Company-cell commit: clearing removes the link; picking resolves the full
// company row and links it to the record, falling back to the picked row on failure.

internal suspend fun RecordListStore.RecordCellSaveCompany(row: JsonObject, picked: JsonObject?) {
    if (picked == null) {
        setCompany(getId(row), null)
        return
    }
    // Despite its name, this is the record's id.
    val companyId = getId(row)
    val full =
        runCatching {
            RecordsService.row(
                Db.from("companies")
                    .select("id, name, domain, logo_url")
                    .eq("id", getId(picked)),
            )
        }.getOrNull()
    setCompany(companyId, full ?: picked)
}
