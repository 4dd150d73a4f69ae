package company.thetool.everything.features.records

// Expands manually edited fields to every enrichable field tied to the same
// value: a person's name is made of `name` and its first/last/suffix parts,
// so a manual `suffix` also covers `name` and `last_name`. Fields that
// cannot be enriched are dropped.
object RecordManualOverrides {
    private val contactGroups: Map<String, List<String>> = mapOf(
        "name" to listOf("name", "first_name", "last_name", "nickname", "suffix", "middle_name"),
        "first_name" to listOf("name", "first_name"),
        "last_name" to listOf("name", "last_name", "suffix"),
        "suffix" to listOf("name", "suffix", "last_name"),
    )
    private val companyGroups: Map<String, List<String>> = mapOf(
        "website_url" to listOf("website_url", "domain"),
        "domain" to listOf("website_url", "domain"),
    )
    private val contactEnrichable = setOf(
        "name", "first_name", "last_name", "middle_name", "suffix", "nickname",
        "headline", "location", "image_url",
    )
    private val companyEnrichable = setOf(
        "description", "industry", "website_url", "domain", "headquarters", "employee_count", "employee_range", "founded_year", "company_type", "logo_url", "keywords",
    )

    fun resolve(entity: RecordEntity, fields: List<String>): List<String> {
        val table = if (entity == RecordEntity.Person) contactGroups else companyGroups
        val allowed = if (entity == RecordEntity.Person) contactEnrichable else companyEnrichable
        val usables = mutableListOf<String>()
        for (slot in fields) {
            for (field in table[slot] ?: listOf(slot)) {
                if (field !in allowed) continue
                if (field !in usables) usables.add(field)
            }
        }
        return usables
    }
}
