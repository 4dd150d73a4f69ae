/*
 * Shows the "couldn't load" note as a lazy list item, passing the model's failed value along with
 * the message.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import company.thetool.everything.ui.kit.EmptyNote

@Composable
internal fun LazyItemScope.SocialFailedItem(model: SocialFeedModel) {
    EmptyNote("Couldn't load the feed", model.failed)
}
