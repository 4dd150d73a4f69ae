/*
 * Maps a JSON node into LinkedIn automation settings, with the invite budget nested as
 * SeqInviteStatus. Rate and hour fields are read as doubles and truncated to Int, so 9.5 becomes
 * 9.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J

/** LinkedIn settings plus invite status. */
data class SeqLinkedInSettings(
    val enabled: Boolean?,
    val actionsPerHour: Int?,
    val activeHoursStart: Int?,
    val activeHoursEnd: Int?,
    val invites: SeqInviteStatus?,
) {
    companion object {
        fun of(j: J): SeqLinkedInSettings {
            // This node is read once. When it is null, invites is null rather than a status with
            // zero counts.
            val invites = j["invites"]
            // enabled checks isNull first, so a null there stays null instead of whatever bool
            // returns for it.
            return SeqLinkedInSettings(
                enabled = if (j["enabled"].isNull) null
                          else j["enabled"].bool,
                actionsPerHour = j["actions_per_hour"].double?.toInt(),
                activeHoursStart = j["active_hours_start"].double?.toInt(),
                activeHoursEnd = j["active_hours_end"].double?.toInt(),
                invites = if (invites.isNull) null else SeqInviteStatus(
                    pausedUntil = invites["paused_until"].text,
                    reason = invites["reason"].text,
                    sentLast24h = invites["sent_last_24h"].int,
                    sentLast7d = invites["sent_last_7d"].int,
                    dailyCap = invites["daily_cap"].int,
                    weeklyCap = invites["weekly_cap"].int,
                ),
            )
        }
    }
}
