/*
 * Draws the leading graphic for the usage scope picker. When the selected scope id starts with
 * "user:", it shows an 18 dp avatar of the current option; otherwise it shows a 14 dp group icon.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption

@Composable
internal fun UsageAvatar(current: PickerOption, who: MutableState<String>) {
    // The test reads the selected id in who, not current, so "all" and "team:" ids always get the
    // group icon.
    if (who.value.startsWith("user:"))
        Avatar(current.label, current.avatarUrl, size = 18.dp)
    else
        IconView(
            SG.peopleGroup,
            14.dp,
            tint = Palette.ink.copy(alpha = 0.8f),
        )
}
