package company.thetool.everything.features.brief

/** The sentence currently being edited, with its target and title. */
data class EditRequest(
    val target: BriefStore.EditTarget,
    val title: String,
    val text: String,
)
