package company.thetool.everything.features.settings

/// ~~~~~~~~~~~~~~~~ Mail ~~~~~~~~~~~~~~~~

/// A connected mail account.
internal data class MailAccount(
    val id: String,
    val email: String,
)
