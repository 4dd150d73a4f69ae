package company.thetool.everything.linkedin

import org.json.JSONObject

/** Searches people with the cached search query keys. */
suspend fun peopleSearchPeople(args: JSONObject): JSONObject =
    LinkedInSearch.people(args, LinkedInPhonePorts.searchKeys, LinkedInPhonePorts.io)
