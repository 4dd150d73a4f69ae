package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/**
 * The parent company row, or null when there is no parent id.
 */
    private suspend fun RecordDetailModel.loadCompanyOrNull(parentId: String?): JsonObject? =
        parentId?.let { safe { companyRow(this, it) } }
