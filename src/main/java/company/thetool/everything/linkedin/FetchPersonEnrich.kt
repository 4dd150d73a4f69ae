/*
 * Builds one JSON result for a person from an identifier. First a profile lookup whose route
 * depends on the identifier type, then the experience, education and recommendations sections
 * fetched at the same time, then company details for companies found in the experience data. Each
 * stage adds keys to callResult only when its calls succeed. Later stages gate on earlier ones:
 * section fetches need a resolved URN, and company fetches need experiencesJson.
 */
package company.thetool.everything.linkedin

import company.thetool.everything.jsonOf
import company.thetool.everything.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

/**
 * Enrich a person: profile → recommendations + experiences + education (parallel) → companies (parallel).
 */
internal suspend fun CoroutineScope.fetchPersonEnrich(identifierType: String, identifierValue: String): JSONObject {
    val callResult = jsonOf("identifierType" to identifierType, "identifierValue" to identifierValue)
    var profileResp: LinkedInPhone.Response? = null
    var resolvedUrn: String? = null

    // An identifier type matching no branch leaves both profileResp and resolvedUrn null, so the
    // result carries only the identifiers and a null profileJson.
    when (identifierType) {
        "vanity_name", "sales_nav_urn" -> {
            profileResp = LinkedInPhone.call(LinkedInVoyager.profileByVanity(identifierValue))
            if (profileResp.ok && LinkedInVoyager.hasProfileData(profileResp.json)) {
                resolvedUrn = LinkedInVoyager.extractProfileUrn(profileResp.json, identifierValue)
            } else { profileResp = null }
        }
        "profile_urn" -> {
            resolvedUrn = "urn:li:fsd_profile:$identifierValue"
            profileResp = LinkedInPhone.call(LinkedInVoyager.profileByUrn(resolvedUrn, "https://www.linkedin.com/sales/"))
            // A failed call also clears resolvedUrn, which skips the section fetches below; unlike
            // the other branches, this one does not check hasProfileData.
            if (!profileResp.ok) { profileResp = null; resolvedUrn = null }
        }
        "member_urn", "numeric_id" -> {
            // Values with any non-digit character make no call at all.
            if (identifierValue.all { it.isDigit() }) {
                val dashUrn = "urn:li:member:$identifierValue"
                val dashResp = LinkedInPhone.call(LinkedInVoyager.profileByUrn(dashUrn, "https://www.linkedin.com/feed/"))
                if (dashResp.ok && LinkedInVoyager.hasProfileData(dashResp.json)) {
                    profileResp = dashResp
                    resolvedUrn = LinkedInVoyager.extractProfileUrn(dashResp.json, identifierValue)
                }
            }
        }
    }

    callResult.put("profileJson", profileResp?.json ?: JSONObject.NULL)

    // resolvedProfileUrn is added only when no included entity with a firstName has a
    // publicIdentifier matching the requested vanity.
    if (identifierType == "vanity_name" && profileResp?.json != null && resolvedUrn != null) {
        val included = LinkedInVoyager.included(profileResp.json)
        if (!included.any { it.has("firstName") && LinkedInVoyager.vanitiesEqual(str(it, "publicIdentifier"), identifierValue) })
            callResult.put("resolvedProfileUrn", resolvedUrn)
    }

    if (resolvedUrn != null) {
        val u = resolvedUrn
        val expD = async { LinkedInPhone.call(LinkedInVoyager.profileSection(u, "experience")) }
        val eduD = async { LinkedInPhone.call(LinkedInVoyager.profileSection(u, "education")) }
        val recD = async { LinkedInPhone.call(LinkedInVoyager.profileSection(u, "recommendations")) }

        // The three calls already run concurrently, so await order only sets insertion order; a
        // failed section just leaves its key absent.
        val recResp = recD.await(); if (recResp.ok && recResp.json != null) callResult.put("recommendationsJson", recResp.json)
        val expResp = expD.await(); if (expResp.ok && expResp.json != null) callResult.put("experiencesJson", expResp.json)
        val eduResp = eduD.await(); if (eduResp.ok && eduResp.json != null) callResult.put("educationJson", eduResp.json)
    }

    // Without experiences there are no company ids, so the result returns early.
    val expJson = callResult.opt("experiencesJson") ?: return callResult
    val companyIds = LinkedInVoyager.companyIds(expJson)
    val preloaded = JSONObject()
    // Companies are fetched in batches of four, for example 10 ids run as 4, 4, then 2, with each
    // batch awaited before the next starts.
    for (chunk in companyIds.chunked(4)) {
        chunk.map { cid -> async {
            val c = LinkedInPhone.fetchCompanyEnrich("company_numeric", cid)
            if (c.has("companyJson") || c.has("companyDashJson"))
                // Companies with neither payload become null and are filtered out; a missing
                // companyNumericId falls back to the requested id.
                cid to jsonOf("companyJson" to c.opt("companyJson"), "companyDashJson" to c.opt("companyDashJson"), "companyNumericId" to (c.opt("companyNumericId") ?: cid))
            else null
        }}.awaitAll().filterNotNull().forEach { (k, v) -> preloaded.put(k, v) }
    }
    // The key is omitted entirely when no company returned data.
    if (preloaded.length() > 0) callResult.put("preloadedCompanies", preloaded)
    return callResult
}
