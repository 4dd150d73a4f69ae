package company.thetool.everything.features.meetings

/**
 * Options for a recording: categories, custom recording types, and members.
 */
data class RecordingOptions(
    val categories: List<CategoryOption> = emptyList(),
    val customTypes: List<MtgRecordingType> = emptyList(),
    val members: List<MtgRecordingOwner> = emptyList(),
)
