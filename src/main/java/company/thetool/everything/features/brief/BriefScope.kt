package company.thetool.everything.features.brief

/// One selectable scope.
data class BriefScope(
    val kind: String,
    val key: String,
    val label: String,
    val detail: String?,
    val memberAvatar: String?,
)
