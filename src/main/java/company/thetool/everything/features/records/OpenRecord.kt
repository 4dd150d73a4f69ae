/*
 * Builds a callback that opens the store entity's path for the row's id.
 */
package company.thetool.everything.features.records

import company.thetool.everything.nav.AppNav
import kotlinx.serialization.json.JsonObject

fun openRecord(nav: AppNav, store: RecordListStore, row: JsonObject): () -> Unit =
    { nav.open(store.entity.path(getId(row))) }
