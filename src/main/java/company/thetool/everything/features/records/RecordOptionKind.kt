package company.thetool.everything.features.records

/**
 * The editable option buckets for status/persona/department/source. `Source` shares one `field`
 * ("source") but its endpoint depends on the entity (`Person` → `/api/contact-sources`, else
 * `/api/company-sources`).
 */
enum class RecordOptionKind(val noun: String, val defaultColor: String) {
    /**
     * Status and Department share the same default color.
     */
    Status("status", "#DCE8F0"),
    Persona("persona", "#E5E0EE"),
    Department("department", "#DCE8F0"),
    Source("source", "#F0EEE6");

    /** The endpoint the option rows of this kind live on for `entity`. */
    fun endpoint(entity: RecordEntity): String = when (this) {
        Status -> "/api/record-statuses"
        Persona -> "/api/personas"
        Department -> "/api/departments"
        // Every entity other than Person uses company sources.
        Source -> if (entity == RecordEntity.Person) "/api/contact-sources" else "/api/company-sources"
    }

    /** The `details[field]` name this kind maps to. */
    val field: String get() = when (this) {
        Status -> "status"
        Persona -> "persona"
        Department -> "department"
        Source -> "source"
    }

    /**
     * The label shown when a record has no option of this kind.
     */
    val empty: String get() = when (this) {
        Status -> "No status"
        Persona -> "No persona"
        Department -> "No department"
        Source -> "No source"
    }
}
