/*
 * Fetches the sequence members by delegating to SeqService.members.
 */
package company.thetool.everything.features.sequences

suspend fun membersReq(): List<SeqMember> = SeqService.members()
