package company.thetool.everything.features.settings

/// A device's health as the Settings screen shows it.
enum class MSHealth { Online, MessagesOff, NoDiskAccess, Asleep, Offline }
