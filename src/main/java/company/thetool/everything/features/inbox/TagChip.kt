/*
 * Draws a tag as a 6 dp round colored dot followed by the tag's name.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TagChip(tag: InboxTag) {
    // The tag color goes through the same statusDot mapping that status chips use.
    Box(Modifier.size(6.dp).background(statusDot(tag.color), CircleShape))
    ChipText(tag.name)
}
