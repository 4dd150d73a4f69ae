package company.thetool.everything.features.records

/** Creates a colored source, then stores the new label. */
internal suspend fun createColoredSourceAndSave(
    model: RecordDetailModel,
    name: String,
    color: String,
    onSave: (List<String>) -> Unit,
    values: List<String>,
) {
    // A null result from create skips onSave; otherwise the new value is appended.
    model.create(RecordOptionKind.Source, name, color)?.let { onSave(values + it) }
}
