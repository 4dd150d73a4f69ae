package company.thetool.everything.linkedin

import org.json.JSONObject

/**
 * Sales Navigator people search using the query-id pairs taken from the
 * given nav object.
 */
suspend fun peopleSearchWithPairs(args: JSONObject, nav: JSONObject): JSONObject {
    // The pairs come from the nav object passed in, not from the cached keys.
    val pairs = LinkedInSalesNav.pairs(nav)
    // true selects a people search; the company variant passes false.
    return LinkedInSalesNav.search(true, args, pairs, LinkedInPhonePorts.io)
}
