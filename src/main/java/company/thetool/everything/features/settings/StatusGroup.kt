package company.thetool.everything.features.settings

/** A group of status values with their labels. */
private data class StatusGroup(
    val kind: String,
    val title: String,
    val description: String,
    val labels: Map<String, String>,
    val values: List<String>,
)
