package company.thetool.everything.features.meetings

/**
 * Local copies of recordings, keyed by id.
 */
internal object RecordingRowCache {
    private val rows = mutableMapOf<String, MtgRecording>()
    /**
     * A later put with the same id replaces the stored row.
     */
    fun put(r: MtgRecording) { rows[r.id] = r }
    fun get(id: String): MtgRecording? = rows[id]
}
