/*
 * Compares members by a key picked from the current sort column: role unchanged, or profile name
 * or member name lowercased so case is ignored.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal class MemberSortComparator(
    private val store: PermissionsStore,
    private val sortColumn: MutableState<String?>,
) : Comparator<PermissionsMember> {
    override fun compare(a: PermissionsMember, b: PermissionsMember): Int {
        // Null or unrecognised columns fall back to name; the column is re-read on every call.
        val aKey =
            when (sortColumn.value) {
                "role" -> a.role
                "profile" -> store.profileName(a).lowercase()
                else -> a.name.lowercase()
            }
        val bKey =
            when (sortColumn.value) {
                "role" -> b.role
                "profile" -> store.profileName(b).lowercase()
                else -> b.name.lowercase()
            }
        return compareValues(aKey, bKey)
    }
}
