package company.thetool.everything.features.records

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/** Records: the generic-record engine over people / contacts / companies. */
object RecordsFeature : Feature() {
    override val id = "records"

    private val owns = setOf("people", "contacts", "companies")

    override fun screen(href: Href): Screen? {
        // A link with no first part, or outside people, contacts or companies, is left to other
        // features.
        val head = href.first ?: return null
        if (head !in owns) return null
        if (href.param("web") == "1") return null // web=1 leaves the link to the web surface

        val parts = href.parts
        return when {
            // The companies branches must stay above the generic size checks, which would
            // otherwise send a companies link to a person screen.
            parts.size == 1 && head == "companies" ->
                Screen { RecordListScreen(RecordEntity.Company, href) }
            parts.size == 1 -> // people and contacts both list persons
                Screen { RecordListScreen(RecordEntity.Person, href) }
            parts.size == 2 && head == "companies" ->
                Screen { CompanyDetailScreen(parts[1]) }
            parts.size == 2 ->
                Screen { PersonDetailScreen(parts[1]) }
            else -> null
        }
    }
}
