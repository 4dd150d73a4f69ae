package company.thetool.everything.linkedin

import org.json.JSONObject

/** Searches companies with the cached search query keys. */
suspend fun companySearchCompanies(args: JSONObject): JSONObject =
    LinkedInSearch.companies(args, LinkedInPhonePorts.searchKeys, LinkedInPhonePorts.io)
