/*
 * Requests /api/icp/companies through SettingsHTTP.tryGet in a suspending call and hands back its
 * nullable result.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

suspend fun fetchIcpCompanies(): SJ? = SettingsHTTP.tryGet("/api/icp/companies")
