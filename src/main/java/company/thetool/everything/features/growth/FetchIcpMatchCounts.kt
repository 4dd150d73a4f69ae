/*
 * Suspends on SettingsHTTP.tryGet for /api/icp/match-counts and returns its nullable result
 * unchanged.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

suspend fun fetchIcpMatchCounts(): SJ? = SettingsHTTP.tryGet("/api/icp/match-counts")
