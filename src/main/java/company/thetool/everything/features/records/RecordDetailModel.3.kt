package company.thetool.everything.features.records

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

class RecordDetailModel : RecordOptionEditor {

    // Loads the companies named in the experiences and the record, fetches them by id and by
    // name concurrently, and keeps each company once, by id.
    private suspend fun loadExperienceCompanies() {
        coroutineScope {
            val experienceCompanyIds = experiences.orEmpty().mapNotNull { it.text("company_id") }
            val companyIds = (experienceCompanyIds +
                listOfNotNull(record?.text("company_id"))).distinct()
            val experienceCompanyNames = experiences.orEmpty()
                .mapNotNull { it.text("company_name") }
                .distinct()

            // If either load fails, coroutineScope cancels the other and nothing is set.
            val byId = async { loadCompaniesById(companyIds, this@RecordDetailModel) }
            val byName = async { loadCompaniesByName(experienceCompanyNames, this@RecordDetailModel) }
            // By-id results come first, and distinctBy keeps the first per id, so they win over
            // by-name duplicates.
            setExperienceCompanies(
                (byId.await() + byName.await()).distinctBy(JsonObject::getId),
            )
        }
    }
}
