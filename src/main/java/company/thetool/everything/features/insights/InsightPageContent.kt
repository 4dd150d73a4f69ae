/*
 * Draws the given list composable inside the caller's box, adding nothing else.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.InsightPageContent(list: @Composable () -> Unit) {
    list()
}
