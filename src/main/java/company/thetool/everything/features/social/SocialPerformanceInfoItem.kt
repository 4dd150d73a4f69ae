/*
 * Exposes InfoBox as a lazy list item, passing the reason text straight through.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.InfoItem(reason: String) = InfoBox(reason)
