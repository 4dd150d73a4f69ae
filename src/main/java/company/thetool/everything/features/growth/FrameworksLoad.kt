/*
 * Suspending wrapper that passes the given rows state straight to load.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

import company.thetool.everything.features.settings.SJ

internal suspend fun loadFrameworksInto(rows: MutableState<List<SJ>>) {
    load(rows)
}
