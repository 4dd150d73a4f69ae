package company.thetool.everything.features.inbox

/** Forwards the picked GIF result. */
internal class InboxGifPick(private val onPick: (GiphyResult) -> Unit, private val g: GiphyResult) : () -> Unit {
    /**
     * Passes the result captured at construction, not one looked up at click time.
     */
    override fun invoke() { onPick(g) }
}
