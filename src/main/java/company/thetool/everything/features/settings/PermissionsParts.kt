/*
 * Draws two pieces of the Permissions tab's members list: a capsule search field and the row for
 * one member. Both keep no state of their own. The search text, the member, its profile list and
 * its override count all come in as parameters. Every change goes out through a callback, so the
 * caller decides what each edit does.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

/** The capsule search field above the members list. */
@Composable
internal fun PermSearch(placeholder: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, with the 36dp height, background and padding
    // added after it.
    Row(
        modifier.height(36.dp).background(SettingsTheme.control, capsule).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconView(Icon.search, 14.dp, tint = Palette.secondary)
        // weight(1f) lets the text field fill the width left after the icon, and the keyboard
        // offers a Search action with no autocorrect.
        PlainField(
            value, onChange, placeholder, Modifier.weight(1f),
            imeAction = ImeAction.Search, capitalization = KeyboardCapitalization.None, autoCorrect = false, singleLine = true,
        )
    }
}

/**
 * One member of the permissions list: who it is, the permission profile it has (admins and owners
 * always have full access) and how many per-member overrides it carries.
 */
@Composable
internal fun MemberRow(
    member: PermissionsMember,
    profiles: List<PermissionsProfile>,
    overrideCount: Int,
    onRoleChange: (String) -> Unit,
    onOverridesClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // fullName can be null here, and the email line below appears only when fullName is
        // non-null.
        Avatar(member.fullName, member.avatar, 32.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(member.name, style = Type.sans(15.sp, color = Palette.ink), maxLines = 1)
            if (member.fullName != null) Text(member.email, style = Type.caption, maxLines = 1)
        }
        // Admins get a fixed pill in place of the profile picker and the override count.
        if (member.isAdmin) {
            SettingsPill("Full access")
        } else {
            // A member with no profile id passes an empty selection string to the picker.
            SettingsSelect(
                options = profiles.map { PickerOption(it.id, it.name) },
                selection = member.profileId.orEmpty(),
                label = "Default (Member)",
                placeholder = "profile",
                onSelect = onRoleChange,
            )
            // Only a count of exactly 1 uses the singular: 0 gives "0 overrides" and 3 gives "3
            // overrides".
            SettingsPill(if (overrideCount == 1) "1 override" else "$overrideCount overrides", onClick = onOverridesClick)
        }
    }
}
