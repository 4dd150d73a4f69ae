package company.thetool.everything.features.growth

import kotlin.Pair

/**
 * Constant option lists for the prospect search filters. Pair entries map a code to its
 * display label.
 */
object ProspectFilterOptions {

    /** Connection degree codes and labels. */
    val network: List<Pair<String, String>> = listOf(
        "F" to "1st",
        "S" to "2nd",
        "O" to "3rd+",
    )

    /**
     * Seniority facets: label, short code, title keywords and seniority values. A chip may
     * aggregate several values (e.g. "Individual contributor" = senior + entry).
     */
    val seniority: List<ProspectTitleFacet> = listOf(
        ProspectTitleFacet("C-Suite", "c", listOf("Chief", "CEO", "Founder", "President", "Owner"), listOf("cxo", "owner")),
        ProspectTitleFacet("VP", "vp", listOf("VP", "Vice President", "SVP", "EVP"), listOf("vp")),
        ProspectTitleFacet("Director", "dir", listOf("Director", "Head of"), listOf("director")),
        ProspectTitleFacet("Manager", "mgr", listOf("Manager", "Lead"), listOf("experienced-manager", "entry-manager")),
        ProspectTitleFacet("Individual contributor", "ic", listOf("Specialist", "Associate", "Coordinator", "Analyst", "Representative"), listOf("senior", "entry")),
    )

    /**
     * Department facets: label, short code, title keywords and department values. Entries
     * without mapped values pass null.
     */
    val departments: List<ProspectTitleFacet> = listOf(
        ProspectTitleFacet("Sales", "sales", listOf("Sales", "Revenue", "Account Executive", "Business Development"), listOf("sales", "business-development")),
        ProspectTitleFacet("Marketing", "mktg", listOf("Marketing", "Demand Generation", "Growth", "Brand"), listOf("marketing")),
        ProspectTitleFacet("RevOps", "revops", listOf("Revenue Operations", "RevOps", "Sales Operations"), null),
        ProspectTitleFacet("Customer Success", "cs", listOf("Customer Success", "Account Management", "Customer Experience"), listOf("support")),
        ProspectTitleFacet("Product", "product", listOf("Product Manager", "Product Management", "Head of Product"), listOf("product")),
        ProspectTitleFacet("Engineering", "eng", listOf("Engineer", "Engineering", "Developer", "Software"), listOf("engineering")),
        ProspectTitleFacet("Data / Analytics", "data", listOf("Data", "Analytics", "Data Science"), null),
        ProspectTitleFacet("Finance", "finance", listOf("Finance", "Accounting", "Controller", "FP&A"), listOf("finance", "accounting")),
        ProspectTitleFacet("Operations", "ops", listOf("Operations"), listOf("operations")),
        ProspectTitleFacet("HR / People", "hr", listOf("Human Resources", "People", "Talent", "Recruiting"), listOf("hr")),
        ProspectTitleFacet("IT / Security", "it", listOf("Information Technology", "Security", "InfoSec"), listOf("it")),
    )

    /** Company size brackets: code to display label. */
    val headcount: List<Pair<String, String>> = listOf(
        "self-employed" to "Self-employed",
        "1-10" to "1-10",
        "11-50" to "11-50",
        "51-200" to "51-200",
        "201-500" to "201-500",
        "501-1000" to "501-1,000",
        "1001-5000" to "1,001-5,000",
        "5001-10000" to "5,001-10,000",
        "10001+" to "10,001+",
    )

    /** Company type codes and labels. */
    val companyType: List<Pair<String, String>> = listOf(
        "public" to "Public company",
        "private" to "Privately held",
        "nonprofit" to "Non profit",
        "educational" to "Educational",
        "partnership" to "Partnership",
        "self-employed" to "Self employed",
        "self-owned" to "Self owned",
        "government" to "Government agency",
    )

    /** Profile language codes and labels. */
    val languages: List<Pair<String, String>> = listOf(
        "en" to "English",
        "es" to "Spanish",
        "fr" to "French",
        "de" to "German",
        "pt" to "Portuguese",
        "it" to "Italian",
        "nl" to "Dutch",
        "iw" to "Hebrew",
    )

    /** Network relationship flags and labels. */
    val networkFlags: List<Pair<String, String>> = listOf(
        "pastColleague" to "Past colleague",
        "sharedExperiences" to "Shared experiences",
        "followsYourCompany" to "Follows your company",
        "viewedYourProfile" to "Viewed your profile",
        "viewedYourCompanyPage" to "Viewed your company page",
        "buyerIntent" to "Account has buyer intent",
    )

    /** Current-role tenure buckets in years. */
    val tenure: List<Pair<String, String>> = listOf(
        "0-1" to "Less than 1 year",
        "1-2" to "1 to 2 years",
        "3-5" to "3 to 5 years",
        "6-10" to "6 to 10 years",
        "10+" to "More than 10 years",
    )
}
