package company.thetool.everything.features.records

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

// This file shows part of the class RecordDetailModel. This part loads the side data of a record
// (statuses, layout, custom fields, custom values, tabs, active tasks, sources, and for a person
// also personas and departments) and its growth and visit figures. The members below are declared
// in other parts of the class:
// val entity: RecordEntity
// var growth: JsonObject?
// var visits: JsonObject?
// var activeTasks: Int?
// var layout: RecordLayoutSpec
// var statuses: List<RecordOption>
// var personas: List<RecordOption>
// var departments: List<RecordOption>
// var sources: List<RecordOption>
// var customFields: List<JsonObject>
// var customValues: Map<String, JsonElement>
// var customTabs: List<JsonObject>
// suspend fun <T> safe(block: suspend () -> T): T?
class RecordDetailModel(private val svc: RecordsService) : RecordOptionEditor {

    private suspend fun loadChrome() {
        coroutineScope {
            val cfe = entity.customFieldEntity
            val tStat = async { getStatuses() }; val tRay = async { getLayout() }; val tCf = async { getCustomFields(cfe) }
            val tCv = async { getCustomValues() }; val tCt = async { getCustomTabs(cfe) }; val tAt = async { getActiveTasks(cfe) }
            val tSrc = async { getSources() }
            statuses = tStat.await(); layout = tRay.await(); customFields = asObjects(tCf.await()).filter { !flag(it, "hidden") }
            // Rows without field_id are dropped, and a missing value is stored as JsonNull. When a
            // field_id repeats, the later row wins.
            customValues = asObjects(tCv.await()).mapNotNull { text(it, "field_id")?.let { fid -> fid to (it["value"] ?: JsonNull) } }.toMap()
            // Tabs come either as a plain array or wrapped in an object under "tabs"
            val tabs = tCt.await()
            // An empty plain array also falls back to the "tabs" wrapper.
            customTabs = asObjects(tabs).ifEmpty { (tabs as? JsonObject)?.let { rows(it, "tabs") } ?: emptyList() }.filter { !flag(it, "hidden") }
            // A row with no status still counts as active. If the fetch returns null, activeTasks
            // becomes null rather than zero.
            activeTasks = tAt.await()?.let { asObjects(it) }?.count { text(it, "status") !in setOf("complete", "skipped") }
            sources = tSrc.await()
            // Only a person loads these. For other entities, personas and departments keep their
            // previous values.
            if (entity == RecordEntity.Person) { val tPe = async { getPersonas() }; val tDe = async { getDepartments() }; personas = tPe.await(); departments = tDe.await() }
        }
    }
    private suspend fun loadStripe(companyIds: List<String>) {
        coroutineScope {
            val tSt = async { getStripe(companyIds) }; val tCu = async { getCurrencies() }; val tRate = async { getFx() }
            val tUs = async { getArtifacts(entity.entityType, rid!!) }

            priceBook = getPriceBook(); contract = getContract()
        }
    }
    private suspend fun loadGrowth(companyId: String?) { if (companyId==null) return
        // A failed call or a non-object reply returns early and keeps the previous growth and
        // visits.
        val d = safe { svc.post("/api/companies/insights", mapOf("ids" to listOf(companyId))) } as? JsonObject ?: return
        // Each figure is keyed by companyId, so an absent key yields null.
        growth = row(d,"growth")?.let { row(it,companyId) }; visits = row(d,"visits")?.let { row(it,companyId) }
    }
}
