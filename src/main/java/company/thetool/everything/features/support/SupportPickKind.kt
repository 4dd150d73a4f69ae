package company.thetool.everything.features.support

/** Which picker is open. */
internal enum class SupportPickKind { Contact, Company }
