/*
 * Saves the given string as the profile's nickname through ProfileSaves.
 */
package company.thetool.everything.features.settings

internal suspend fun saveNickname(s: String) { ProfileSaves.field("nickname", s) }
