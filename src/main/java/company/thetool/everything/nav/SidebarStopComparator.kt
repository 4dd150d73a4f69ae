package company.thetool.everything.nav

/** Orders theme gradient stops by position. */
class SidebarStopComparator : Comparator<SpaceTheme.Stop> {
    /**
     * Null stops throw NullPointerException; equal positions return 0, so stable sorts keep their
     * order.
     */
    override fun compare(a: SpaceTheme.Stop?, b: SpaceTheme.Stop?): Int = (a!!.pos).compareTo(b!!.pos)
}
