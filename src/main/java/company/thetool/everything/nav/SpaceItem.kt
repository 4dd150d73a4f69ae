package company.thetool.everything.nav

/** A sidebar row: either a folder or a tab. */
sealed interface SpaceItem {
    /**
     * Both cases forward id and aboveLine to the wrapped value, so callers need not branch.
     */
    val id: String
    val aboveLine: Boolean
    data class Folder(val folder: SpaceFolder) : SpaceItem {
        override val id get() = folder.id
        override val aboveLine get() = folder.aboveLine
    }
    data class Tab(val tab: SpaceTab) : SpaceItem {
        override val id get() = tab.id
        override val aboveLine get() = tab.aboveLine
    }
}
