/*
 * Finds up to 25 support tickets whose subject matches the term, returning id, subject,
 * ticket_number and stage.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects

import kotlinx.serialization.json.JsonObject

internal suspend fun searchSupportTickets(term: String): List<JsonObject> = Db.from("support_tickets")
    .select("id, subject, ticket_number, stage")
    .ilike("subject", term)
    .limit(25)
    .execute()
    .json
    .objects()
