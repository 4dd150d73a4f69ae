package company.thetool.everything.linkedin

import org.json.JSONObject

/** Sales Navigator status for the company search tools. */
suspend fun companySearchStatus(): JSONObject = LinkedInPhonePorts.salesNavStatus()
