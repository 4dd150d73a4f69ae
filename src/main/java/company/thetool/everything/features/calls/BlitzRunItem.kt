package company.thetool.everything.features.calls

/** One blitz task + the resolved person + destination phone. */
data class BlitzRunItem(
    val task: BlitzTask,
    val person: BlitzPerson?,
    val phone: String,
)
