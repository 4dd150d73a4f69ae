package company.thetool.everything.features.records

/** Creates a source, then stores that new option as a selected label. */
internal suspend fun createSourceAndSave(
    model: RecordDetailModel,
    name: String,
    onSave: (List<String>) -> Unit,
    values: List<String>,
) {
    // No color is sent; a null result leaves the saved labels unchanged.
    model.create(RecordOptionKind.Source, name, null)?.let { onSave(values + it) }
}
