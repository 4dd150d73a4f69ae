/*
 * Renders a caller-supplied header composable as a lazy list item, adding nothing around it.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SocialFeedListHeader(header: @Composable () -> Unit) = header()
