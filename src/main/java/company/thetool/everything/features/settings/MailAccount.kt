package company.thetool.everything.features.settings

/// ~~~~~~~~~~~~~~~~ Mail ~~~~~~~~~~~~~~~~

/// A connected mail account.
private data class MailAccount(
    val id: String,
    val email: String,
)
