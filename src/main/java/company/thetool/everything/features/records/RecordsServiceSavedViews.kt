package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Lists an entity's saved views with the viewer's default view and the views the viewer has pinned.
 * A failed lookup degrades to empty (or no default); signed-out, everything is empty.
 */
internal suspend fun savedViews(entity: RecordEntity): RecordsService.SavedViews = coroutineScope {
    val viewer = RecordsService.userId ?: return@coroutineScope RecordsService.SavedViews(emptyList(), null, emptyList())

    // The three lookups run concurrently, and each catches its own failure, so one failing query
    // neither cancels the others nor fails the whole call.
    val views = async {
        runCatching {
            RecordsService.rows(
                Db.from("saved_views")
                    .select("*")
                    .eq("entity_type", entity.savedViewKey)
                    .order("position")
                    .order("created_at")
            )
        }.getOrNull().orEmpty()
    }
    val defaultRows = async {
        // Only the first returned row becomes the default; a failed lookup and an empty result
        // both give no default.
        runCatching {
            RecordsService.rows(
                Db.from("user_default_views")
                    .select("view_id")
                    .eq("entity_type", entity.savedViewKey)
                    .eq("user_id", viewer)
            )
        }.getOrNull()
    }
    val pinRows = async {
        runCatching {
            RecordsService.rows(
                Db.from("user_pinned_views")
                    .select("view_id")
                    .eq("entity_type", entity.savedViewKey)
                    .eq("user_id", viewer)
                    .order("position")
                    .order("created_at")
            )
        }.getOrNull().orEmpty()
    }

    val list = views.await().map { RecordSavedView.of(it) }
    // A set, so the pin filter below does not scan the list once per pin.
    val ids = list.map { it.id }.toSet()
    RecordsService.SavedViews(
        list,
        defaultRows.await()?.firstOrNull()?.text("view_id"),
        // Pins whose view is not in the list are dropped.
        pinRows.await().mapNotNull { it.text("view_id") }.filter { it in ids },
    )
}
