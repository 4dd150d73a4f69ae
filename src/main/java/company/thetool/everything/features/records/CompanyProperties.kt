/*
 * Each key in catalog appears in exactly one of the two maps: 22 in text and the other 15 in
 * labels, so 37 keys in all. A new catalog key needs an entry in one of them.
 */
package company.thetool.everything.features.records

import kotlin.collections.listOf
import kotlin.collections.mapOf

/**
 * Company record property data: the property catalog, the plain-text
 * properties (label, placeholder, field) and the display labels.
 */
object CompanyProperties {
    /**
     * Ordered list of every company property key; the other two maps are looked up by these keys.
     */
    val catalog = listOf(
        "status", "is_partner", "partner_sales_role", "partner_territory", "partner_intro_fee",
        "partner_rev_share_pct", "partner_rate_pct", "partner_terms",
        "parent_company", "natural_name",
        "source", "assigned_to", "primary_contact", "billing_contact", "champion", "phone_number", "domain",
        "email_domain", "website", "industry",
        "keywords", "headquarters", "legal_name", "billing_address", "finance_email",
        "employee_range", "employee_count", "employee_growth",
        "founded", "company_type", "linkedin", "linkedin_id", "linkedin_urn", "sales_navigator_urn",
        "x_handle", "x_followers_count", "linkedin_followers_count"
    )

    /**
     * Maps a key to Triple(label, placeholder, field). The field usually equals the key, except
     * website goes to website_url, founded to founded_year and linkedin to linkedin_url.
     */
    val text = mapOf(
        "partner_territory" to Triple("Territory", "e.g. EMEA, US East...", "partner_territory"),
        "partner_intro_fee" to Triple("Intro Fee", "$ per intro, e.g. 500", "partner_intro_fee"),
        "partner_rev_share_pct" to Triple("Rev Share %", "% of won revenue, e.g. 10", "partner_rev_share_pct"),
        "partner_rate_pct" to Triple("Partner Rate %", "Special rate %, e.g. 20", "partner_rate_pct"),
        "partner_terms" to Triple("Partner Terms", "Notes on the arrangement...", "partner_terms"),
        "natural_name" to Triple("Natural name", "e.g., Acme", "natural_name"),
        "phone_number" to Triple("Phone number", "Add phone number...", "phone_number"),
        "domain" to Triple("Domain", "e.g., acme.com", "domain"),
        "website" to Triple("Website", "Add website...", "website_url"),
        "industry" to Triple("Industry", "Add industry...", "industry"),
        "headquarters" to Triple("Headquarters", "Add headquarters...", "headquarters"),
        "legal_name" to Triple("Legal Name", "Add legal name...", "legal_name"),
        "billing_address" to Triple("Billing Address", "Add billing address...", "billing_address"),
        "finance_email" to Triple("Finance Email", "e.g., ap@company.com", "finance_email"),
        "employee_range" to Triple("Employee Range", "e.g., 51-200...", "employee_range"),
        "founded" to Triple("Founded", "Add year...", "founded_year"),
        "company_type" to Triple("Company Type", "e.g., Public, Private...", "company_type"),
        "linkedin" to Triple("LinkedIn", "Add LinkedIn URL...", "linkedin_url"),
        "linkedin_id" to Triple("LinkedIn ID", "Add LinkedIn ID...", "linkedin_id"),
        "linkedin_urn" to Triple("LinkedIn URN", "Add LinkedIn URN...", "linkedin_urn"),
        "sales_navigator_urn" to Triple("Sales Nav URN", "Add Sales Nav URN...", "sales_navigator_urn"),
        "x_handle" to Triple("X Handle", "Add X handle...", "x_handle")
    )

    /**
     * Display labels for the catalog keys that have no text entry, such as status, contacts and
     * follower counts.
     */
    val labels = mapOf(
        "status" to "Status", "is_partner" to "Partner", "partner_sales_role" to "Partner Role",
        "parent_company" to "Parent company",
        "source" to "Source", "assigned_to" to "Assigned to", "primary_contact" to "Primary Contact",
        "billing_contact" to "Billing Contact", "champion" to "Champion",
        "email_domain" to "Email Domain",
        "keywords" to "Keywords",
        "employee_count" to "Employee Count", "employee_growth" to "Employee Growth",
        "x_followers_count" to "X Followers", "linkedin_followers_count" to "LinkedIn Followers"
    )
}
