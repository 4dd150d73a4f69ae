/*
 * Resolves an href to a growth screen or null: the first path segment must be in owns, then the
 * segment count, literal sub-segments and some query params choose the composable. Every screen
 * returned here has gated = false.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object GrowthFeature : Feature() {
    override val id = "growth"

    private val owns = setOf("forms", "frameworks", "jobs", "links", "plans", "products", "prospect", "targeting", "company-search")

    /**
     * Branches run top to bottom and the first match wins; prospect and company-search need one
     * segment and a platform param other than "x", and company-search always passes "companies"
     * while prospect forwards platform as is.
     */
    override fun screen(href: Href): Screen? = when {
        href.first !in owns -> null
        href.first == "links" && href.parts.size == 1 -> Screen(gated = false) { LinksScreen() }
        href.first == "links" && href.parts.size == 2 -> Screen(gated = false) { LinkDetailScreen(href.parts[1]) }
        href.first == "products" && href.parts.size == 1 -> Screen(gated = false) { ProductsScreen() }
        href.first == "frameworks" && href.parts.size == 1 -> Screen(gated = false) { FrameworksScreen() }
        href.first == "frameworks" && href.parts.size == 2 -> Screen(gated = false) { FrameworkDetailScreen(href.parts[1]) }
        href.first == "plans" && href.parts.size == 1 -> Screen(gated = false) { PlansScreen() }
        href.first == "jobs" && href.parts.size == 1 -> Screen(gated = false) { JobsScreen() }
        href.first == "targeting" && href.parts.size == 1 -> Screen(gated = false) { TargetingScreen() }
        (href.first == "prospect" || href.first == "company-search") && href.parts.size == 1 && href.param("platform") != "x" ->
            Screen(gated = false) { LinksScreen(true, if (href.first == "company-search") "companies" else href.param("platform")) }
        href.first == "forms" && href.parts.size == 1 -> Screen(gated = false) { FormsScreen() }
        // Tested before the builder branch: forms/id/submissions opens responses, forms/id and
        // forms/id/edit open the builder, and any other three-part forms href gives null.
        href.first == "forms" && href.parts.size == 3 && href.parts[2] == "submissions" -> Screen(gated = false) { FormResponsesScreen(href.parts[1]) }
        href.first == "forms" && (href.parts.size == 2 || (href.parts.size == 3 && href.parts[2] == "edit")) -> Screen(gated = false) { FormBuilderScreen(href.parts[1]) }
        // Flags are true only when the param equals "1"; missing or other values give false.
        // "jobs/resumes" alone matches neither jobs branch and gives null.
        href.first == "jobs" && href.parts.size == 3 && href.parts[1] == "resumes" -> Screen(gated = false) { ResumeDetailScreen(href.parts[2], agent = href.param("agent") == "1") }
        href.first == "jobs" && href.parts.size == 2 && href.parts[1] != "resumes" -> Screen(gated = false) { JobDetailScreen(href.parts[1], autoTailor = href.param("tailor") == "1") }
        // Must precede the detail branch, since "plans/templates" also has two parts and would
        // otherwise open PlanDetailScreen with id "templates".
        href.first == "plans" && href.parts.size == 2 && href.parts[1] == "templates" -> Screen(gated = false) { PlanTemplatesScreen() }
        href.first == "plans" && href.parts.size == 3 && href.parts[1] == "templates" -> Screen(gated = false) { PlanTemplateScreen(href.parts[2]) }
        href.first == "plans" && href.parts.size == 2 -> Screen(gated = false) { PlanDetailScreen(href.parts[1]) }
        else -> null
    }
}
