/*
 * Draws one assignee chip per store member; a chip is selected when the owner filter holds that
 * member's user id, and a click writes the toggled filter back.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

/** filter sheet: assignee chips */
internal class MemberFilterChips(
    private val store: TicketsStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (m in store.members) {
            SupportChip(
                m.display,
                store.ownerFilter.contains(m.userId),
                avatar = m.display to m.avatarUrl,
                onClick = { store.ownerFilter = store.ownerFilter.toggled(m.userId) })
        }
    }
}
