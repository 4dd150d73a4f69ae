package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette

/** Avatar of the member the report is scoped to; a users icon otherwise. */
@Composable
internal fun ControlsMemberAvatar(model: ReportsModel) {
    // Only a scope of the form "user:<id>" can match a member; any other scope, or an unknown id,
    // falls back to the users icon.
    val member = model.members.firstOrNull { "user:${it.id}" == model.scope }
    if (member != null) Avatar(member.name, member.avatar, size = 18.dp)
    else IconView(Icon.users, 14.dp, tint = Palette.Secondary)
}
