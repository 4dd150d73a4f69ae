package company.thetool.everything.nav

/** A quick-create action: an id, a label and the callback to run. */
data class CreateAction(
    val id: String,
    val label: String,
    val run: () -> Unit,
)
