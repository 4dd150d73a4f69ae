package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.linkedin.LinkedInSession
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small profile and tasks pieces: a tag, the profile's LinkedIn sync, and a task setting's switch.

/** A small grey capsule tag, such as "System" on a built-in permission profile. */
@Composable
internal fun PermTag(text: String) {
    Text(
        text,
        modifier = Modifier.background(Palette.chipFill, capsule).padding(horizontal = 8.dp, vertical = 2.dp),
        style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary),
    )
}

/** Copies the name, headline, photo and profile link of the phone's LinkedIn account into the user's profile. */
internal suspend fun syncFromLinkedIn() {
    runCatching { LinkedInSession.refresh() }
    val acc = LinkedInSession.account.value
    val uid = SettingsDB.userId
    if (acc == null || uid == null) {
        SettingsToaster.error("Sign in to LinkedIn on the LinkedIn page first")
        return
    }
    try {
        SettingsDB.update(
            "profiles",
            buildMap {
                put("full_name", acc.name)
                acc.headline?.let { put("headline", it) }
                acc.photoUrl?.let { put("avatar_url", it) }
                acc.publicIdentifier?.let { put("linkedin_url", "https://www.linkedin.com/in/$it") }
            },
            id = uid,
        )
        SettingsToaster.success("Profile updated from LinkedIn")
    } catch (e: Exception) {
        SettingsToaster.error(e, "Could not update your profile")
    }
}

/**
 * One task setting's switch: shows [on] at once, saves [row]'s field (PATCH /api/tasks/settings)
 * while [state] holds the row's id, toasts the row's on/off text, and puts the old value back on failure.
 */
internal fun onTaskToggled(
    toggles: Map<String, MutableState<Boolean>>,
    row: TaskToggleRow,
    scope: CoroutineScope,
    map: MutableState<Map<String, Boolean>?>,
    state: MutableState<String?>,
    on: Boolean,
) {
    val before = map.value?.get(row.field) ?: row.fallback
    toggles[row.id]?.value = on
    map.value = (map.value ?: emptyMap()) + (row.field to on)
    state.value = row.id
    scope.launch {
        try {
            SettingsHTTP.patch("/api/tasks/settings", mapOf(row.field to on))
            SettingsToaster.success(if (on) row.on else row.off)
        } catch (e: Exception) {
            toggles[row.id]?.value = before
            map.value = (map.value ?: emptyMap()) + (row.field to before)
            SettingsToaster.error(e, "Could not save that")
        }
        state.value = null
    }
}
