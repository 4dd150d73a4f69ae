package company.thetool.everything.linkedin

import org.json.JSONObject

/**
 * One company's logo (+ its website host), read from the company-page endpoint
 * ([LinkedInProfileDetail.companyForLogo]). The website comes from the callToAction
 * url, else companyPageUrl / websiteUrl / url. Returns Triple(id, Info(logo, website),
 * name), or null when the request fails.
 */
internal suspend fun companyLogoLookup(
    io: LinkedInIO,
    id: String,
): Triple<String, LinkedInProfileDetail.Info, String?>? {
    val req = LinkedInProfileDetail.companyForLogo(id)
    val r = io.send(req)
    if (!r.ok) return null
    val envelope = (r.json as? JSONObject) ?: JSONObject()
    // The payload may sit under "data" or be the envelope itself, so fall back to the envelope.
    val co = envelope.optJSONObject("data") ?: envelope
    var name = LinkedInJs.nonEmptyString(co.opt("name"))
    if (name == null) {
        // When the company node has no name, take the first non-empty name among the included
        // nodes.
        for (node in LinkedInJs.objects(envelope.opt("included"))) {
            name = LinkedInJs.nonEmptyString(node.opt("name"))
            if (name != null) break
        }
    }
    val cta = co.optJSONObject("callToAction")
    // The callToAction url wins. Otherwise companyPageUrl, websiteUrl and url are tried in that
    // order.
    var website = LinkedInJs.nonEmptyString(cta?.opt("url"))
    if (website == null) {
        website = LinkedInJs.nonEmptyString(co.opt("companyPageUrl"))
            ?: LinkedInJs.nonEmptyString(co.opt("websiteUrl"))
            ?: LinkedInJs.nonEmptyString(co.opt("url"))
    }
    val info = LinkedInProfileDetail.Info(
        logoUrl = LinkedInProfileDetail.companyLogo(r.json),
        domain = LinkedInProfileDetail.host(website),
    )
    return Triple(id, info, name)
}
