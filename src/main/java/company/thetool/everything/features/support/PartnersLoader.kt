/*
 * Fits load into a no-argument suspend function type, so each call hands the stored data and
 * failure states to load.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState

internal class PartnersLoader(
    private val dataState: MutableState<PartnersData?>,
    private val failureState: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() = load(dataState, failureState)
}
