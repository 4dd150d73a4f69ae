package company.thetool.everything.linkedin

import org.json.JSONObject

/**
 * Sales Navigator company search using the query-id pairs taken from the
 * given nav object.
 */
suspend fun companySearchWithPairs(args: JSONObject, nav: JSONObject): JSONObject {
    // The pairs come from the nav object passed in, not from the cached keys.
    val pairs = LinkedInSalesNav.pairs(nav)
    // false selects a company search; the people variant passes true.
    return LinkedInSalesNav.search(false, args, pairs, LinkedInPhonePorts.io)
}
