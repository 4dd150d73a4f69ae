package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// removeProfilePhoto removes the uploaded file and reverts the avatar: to the LinkedIn photo if one is
// linked (avatar_source "linkedin"), otherwise there is no photo.
internal suspend fun removeProfilePhoto(profile: SettingsJson, busy: MutableState<Boolean>) = setBusy(busy, true).let {
    val userId = SettingsSession.userId
    // Takes the extension from the stored URL: ".../avatar.png?t=1" gives "png". No "/avatar." or
    // an empty result gives "jpg".
    val ext = profile["avatar_url"].str.substringAfterLast("/avatar.", "jpg").substringBefore("?").ifEmpty { "jpg" }
    val linkedIn = profile["own_linkedin_photo_url"].text
    try {
        // This must match the path the upload built from userId and extension.
        SettingsStorage.remove("avatars", listOf("$userId/avatar.$ext"))
        SettingsDB.update("profiles", mapOf(
            "avatar_url" to linkedIn,
            "avatar_source" to if (linkedIn != null) "linkedin" else null,
        ), id = userId)
        SettingsToaster.success(if (linkedIn != null) "Reverted to your LinkedIn photo" else "Photo removed")
        SettingsSession.refresh()
    } catch (_: Exception) {
        SettingsToaster.error("Failed to remove photo")
    }
    setBusy(busy, false)
}
