/*
 * Returns the nullable result of a suspending SettingsHTTP.tryGet on /api/icp/personas.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

suspend fun fetchIcpPersonas(): SJ? = SettingsHTTP.tryGet("/api/icp/personas")
