package company.thetool.everything.features.records

/** Stripe for this record and, when present, its parent company. */
internal suspend fun RecordDetailModel.loadCompanyStripe(parentId: String?) =
    loadStripe(listOfNotNull(id, parentId))
