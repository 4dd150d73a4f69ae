package company.thetool.everything.data

import kotlinx.serialization.Serializable

/** Inbox status joined alongside a mail thread. */
@Serializable
data class ThreadStatusJoin(
    val id: String,
    val name: String = "",
    val color: String? = null,
)
