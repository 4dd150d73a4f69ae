package company.thetool.everything.features.support

/** Which picker is open. */
enum class SupportPickKind { Contact, Company }
