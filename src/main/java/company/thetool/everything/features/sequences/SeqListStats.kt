package company.thetool.everything.features.sequences

/** Sets behind a sequence's list stats: contacted, emailed, opens, clicks, replies and meetings. */
internal class SeqListStats {
    /**
     * Sets, so a value added more than once is held only once.
     */
    val contacted = HashSet<String>()
    val emailed   = HashSet<String>()
    val opens     = HashSet<String>()
    val clicks    = HashSet<String>()
    val replies   = HashSet<String>()
    val meetings  = HashSet<String>()
}
