/*
 * Fetches support members from SupportService; any thrown failure yields null.
 */
package company.thetool.everything.features.support

internal suspend fun loadMembers(): List<SupportMember>? =
    runCatching { SupportService.members() }.getOrNull()
