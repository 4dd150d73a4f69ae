/*
 * Suspends while loadMembers fills members, and adds nothing around that call.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun usageMembersLoadBlock(members: MutableState<List<MemberLimit>>) {
    loadMembers(members)
}
