package company.thetool.everything.linkedin

import org.json.JSONObject

/** Sales Navigator status for the people search tools. */
suspend fun peopleSearchStatus(): JSONObject = LinkedInPhonePorts.salesNavStatus()
