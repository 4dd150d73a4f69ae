package company.thetool.everything.features.inbox

internal enum class DirectoryKind { People, Companies }
