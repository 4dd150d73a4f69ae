/*
 * Fetches a record's "contact" brief by id, possibly null.
 */
package company.thetool.everything.features.meetings

internal suspend fun fetchBrief(person: MtgRecord): MtgBrief? = MeetingsService.brief("contact", person.id)
