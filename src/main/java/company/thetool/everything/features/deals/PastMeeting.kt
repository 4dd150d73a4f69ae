package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

/**
 * The most recent concluded meeting on a deal. Fail-soft: on any failure, or when there is none,
 * it is null.
 */
internal suspend fun pastMeeting(cols: String, dealId: String, now: String): JsonObject? =
    DealsService.safe { pastMeetingRows(cols, dealId, now) }?.firstOrNull()
