package company.thetool.everything.features.records

/**
 * Async operations for editing the options of a [RecordOptionKind].
 */
interface RecordOptionEditor {
    /** Creates a new option of `kind`; resolves to the new row id. */
    suspend fun create(kind: RecordOptionKind, label: String, color: String?): String?

    /** Relabels an option. */
    suspend fun rename(kind: RecordOptionKind, value: String, label: String)

    /** Re-colors an option. */
    suspend fun recolor(kind: RecordOptionKind, value: String, color: String)

    /** Removes an option. */
    suspend fun remove(kind: RecordOptionKind, value: String)

    /** Persists a full ordering for the options of `kind`. */
    suspend fun reorder(kind: RecordOptionKind, values: List<String>)
}
