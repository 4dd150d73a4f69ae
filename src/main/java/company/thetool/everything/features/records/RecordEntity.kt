/*
 * Maps each record kind to the strings used for its API route, database table, saved views,
 * layouts, custom fields and display wording.
 */
package company.thetool.everything.features.records

enum class RecordEntity {
    Person,
    Company;

    val apiSegment: String get() = if (this == Person) "people" else "companies"
    val table: String get() = if (this == Person) "contacts" else "companies"
    val savedViewKey: String get() = apiSegment
    val layoutKey: String get() = if (this == Person) "person" else "company"
    val customFieldEntity: String get() = if (this == Person) "contact" else "company"
    /** The entity type the LinkedIn and artifact calls name: "contact" or "company". */
    val entityType: String get() = customFieldEntity
    val noun: String get() = if (this == Person) "person" else "company"
    val pluralNoun: String get() = if (this == Person) "people" else "companies"

    /**
     * Builds the resource path from apiSegment, so Person with id "42" gives "/people/42".
     */
    fun path(id: String): String = "/$apiSegment/$id"
}
