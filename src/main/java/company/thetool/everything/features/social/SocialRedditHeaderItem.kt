/*
 * Wraps a header composable as a lazy list item, rendering it unchanged with no extra layout.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SocialRedditHeaderItem(private val header: @Composable () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(): Unit = header()
}
