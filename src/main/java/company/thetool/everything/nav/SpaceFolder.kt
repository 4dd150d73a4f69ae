package company.thetool.everything.nav

/** A folder of tabs, optionally nested under the folder [parentId]. */
data class SpaceFolder(
    val id: String,
    val name: String,
    val icon: String? = null,
    val collapsed: Boolean? = null,
    val tabs: List<SpaceTab> = emptyList(),
    val aboveLine: Boolean = false,
    val parentId: String? = null,
)
