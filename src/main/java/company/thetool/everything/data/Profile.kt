package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user's `profiles` row, with the workspace it belongs to. */
@Serializable
data class Profile(
    val id: String,
    val email: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("workspace_id") val workspaceId: String? = null,
    @SerialName("workspace_name") val workspaceName: String? = null,
    @SerialName("workspace_logo_url") val workspaceLogoUrl: String? = null,
    /** The user's coding agent ("anthropic", "openai", "cursor", ...). */
    @SerialName("preferred_agent") val preferredAgent: String? = null,
)
