/*
 * A serializable breadcrumb entry: only id is required, the other fields default to null, and the
 * is_home key maps to isHome.
 */
package company.thetool.everything.features.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocCrumb(
    val id: String,
    val title: String? = null,
    val icon: String? = null,
    @SerialName("is_home") val isHome: Boolean? = null,
)
