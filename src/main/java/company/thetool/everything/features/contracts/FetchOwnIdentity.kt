package company.thetool.everything.features.contracts

private suspend fun fetchOwnIdentity() = COwnIdentity.fetch()
