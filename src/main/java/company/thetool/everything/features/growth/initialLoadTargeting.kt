/*
 * Gives the screen's first load its own entry point and passes all four shared states unchanged to
 * load.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

/** Loads companies, personas and match counts. */
internal suspend fun initialLoadTargeting(failure: (MutableState<String?>), companies: (MutableState<List<SJ>?>), personas: (MutableState<List<SJ>?>), matchCounts: (MutableState<Map<String, SJ>?>)) {
    load(failure, companies, personas, matchCounts)
}
