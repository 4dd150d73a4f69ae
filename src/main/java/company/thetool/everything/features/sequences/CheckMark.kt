package company.thetool.everything.features.sequences

/**
 * Tri-state selection: [Off], [On], or [Mixed].
 */
enum class CheckMark {
    /**
     * Declaration order fixes ordinals, so reordering changes ordinal and compareTo results.
     */
    Off,
    On,
    Mixed;
}
