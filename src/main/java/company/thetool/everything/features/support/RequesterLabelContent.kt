/*
 * Shows the chosen requester inside a row as a 20dp avatar followed by the name, or as a muted
 * search prompt when no contact has been picked.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class RequesterLabelContent(private val requester: MutableState<SupportPick?>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only a null pick reaches the run branch. The let block ends in Text, which returns Unit,
        // so a non-null pick never falls through to the prompt.
        requester.value?.let { pick ->
            Avatar(pick.name, pick.imageUrl, 20.dp)
            Text(
                text = pick.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Type.sans(size = 15.sp, color = Palette.ink),
            )
        } ?: run {
            Text(
                text = "Search contact…",
                maxLines = 1,
                style = Type.sans(size = 15.sp, color = Palette.secondary),
            )
        }
    }
}
