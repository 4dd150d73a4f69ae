/*
 * Holds one dated entry with an icon and title; tag, meta, detail and videoId are optional and
 * default to null.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Icon

import java.time.Instant

internal data class Interaction(
    val id: String,
    val date: Instant,
    val icon: Icon,
    val title: String,
    val tag: String? = null,
    val meta: String? = null,
    val detail: String? = null,
    val videoId: String? = null,
)
