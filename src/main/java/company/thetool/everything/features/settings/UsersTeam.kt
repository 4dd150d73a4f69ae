/*
 * Immutable team record built from an SJ object, with member ids taken from each member's user_id.
 */
package company.thetool.everything.features.settings

data class UsersTeam(
    val id: String,
    val name: String,
    val description: String?,
    val memberIds: List<String>,
) {
    companion object {
        /**
         * Members whose user_id is null are dropped, so memberIds can be shorter than members.
         */
        fun of(j: SJ): UsersTeam = UsersTeam(
            id = j["id"].str,
            name = j["name"].str,
            description = j["description"].text,
            memberIds = j["members"].array.map { it["user_id"].text }.filterNotNull(),
        )
    }
}
