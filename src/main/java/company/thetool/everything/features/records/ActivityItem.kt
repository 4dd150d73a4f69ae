/*
 * Holds one activity entry: when it happened, the actor and avatar, action and label text, styled
 * detail lines, and optional guest and contact fields.
 */
package company.thetool.everything.features.records

import androidx.compose.ui.text.AnnotatedString

import java.time.Instant

internal data class ActivityItem(
    val id: String,
    val date: Instant,
    val actor: String?,
    val avatar: String?,
    val action: String,
    val label: String,
    val details: List<AnnotatedString>,
    val guest: Boolean = false,
    val contactName: String? = null,
    val contactImage: String? = null,
)
