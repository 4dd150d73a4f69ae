package company.thetool.everything.nav

import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.NavApp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One space: a name + icon plus its own apps and tabs, which may include folders. Built-in apps
 *  reference the shipped [NavApp] registry by `href`; only custom ones appear as [SpaceAppCard],
 *  keyed by `url`. */
data class UserSpace(
    val id: String,
    val name: String,
    val icon: String? = null,
    val order: List<String> = emptyList(),
    val hidden: List<String> = emptyList(),
    val tabs: List<SpaceItem> = emptyList(),
    val apps: List<SpaceAppCard> = emptyList(),
) {
    /** The apps this space lays out, in saved order, minus hidden — built-ins (by `href`, carrying
     *  the shared tile icon/label) interleaved with custom cards (by `url`). Entries absent from
     *  `order` trail at the end. */
    val gridApps: List<GridApp> get() {
        val builtinHrefs = NavApp.navApps.map { it.href }
        val customUrls = apps.map { it.url }
        val known = (builtinHrefs + customUrls).toSet()
        // Saved order first (only entries that still exist), then everything else in registry order.
        val ordered = LinkedHashSet<String>()
        // Drops stale saved keys for removed apps or cards.
        ordered += order.filter { it in known }
        // LinkedHashSet keeps each key's first position, so saved positions win and duplicates
        // collapse. With order [b, x], built-ins [a, b] and custom [c], where x no longer exists,
        // the result is b, a, c.
        ordered += builtinHrefs + customUrls
        val hiddenSet = hidden.toSet()
        val cardByUrl = apps.associateBy { it.url }
        return ordered.mapNotNull { key ->
            if (key in hiddenSet) return@mapNotNull null
            // A key that is both a built-in href and a custom card url shows as the built-in; that
            // card's title and image are ignored.
            val nav = NavApp.byHref[key]
            when {
                nav != null -> GridApp(href = key, label = nav.cardLabel, icon = nav.tileIcon)
                else -> cardByUrl[key]?.let { GridApp(href = key, label = it.title, icon = NavApp.find(key)?.tileIcon ?: Icon.navDocs, imageUrl = it.imageUrl) }
            }
        }
    }

    companion object {
        /** The reserved "Main" space, ordered by the built-in apps. */
        val main = UserSpace(id = "main", name = "Main", icon = "home", order = NavApp.navApps.map { it.href })

        /** Parses one space object, or null when it has no `id`. */
        fun from(o: JsonObject): UserSpace? {
            // A space without an id is dropped entirely rather than given one.
            val id = o.str("id") ?: return null
            val items = o.arr("tabs").objects().mapNotNull { item ->
                if (item.str("type") == "folder") {
                    SpaceFolder(
                        id = item.str("id") ?: return@mapNotNull null,
                        name = item.str("name") ?: "Folder",
                        icon = item.str("icon"),
                        collapsed = item.bool("collapsed"),
                        tabs = item.arr("tabs").objects().mapNotNull { parseTab(it) },
                        aboveLine = item.bool("aboveLine") == true,
                        parentId = item.str("parentId"),
                    ).let { SpaceItem.Folder(it) }
                } else {
                    parseTab(item)?.let { SpaceItem.Tab(it) }
                }
            }
            val apps = o.arr("apps").objects().mapNotNull { app ->
                val url = app.str("url") ?: return@mapNotNull null
                SpaceAppCard(url = url, title = app.str("title") ?: url, imageUrl = app.str("imageUrl"))
            }
            return UserSpace(
                id = id,
                name = o.str("name") ?: "Space",
                icon = o.str("icon"),
                order = o.strings("order"), hidden = o.strings("hidden"),
                tabs = items, apps = apps,
            )
        }

        /** The string entries of the array at [key]; empty when it's missing or not an array. */
        private fun JsonObject.strings(key: String): List<String> =
            (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()

        private fun parseTab(o: JsonObject): SpaceTab? {
            // A tab needs both id and url; otherwise it is skipped.
            val id = o.str("id") ?: return null
            val url = o.str("url") ?: return null
            return SpaceTab(id, url, o.str("title"), o.str("imageUrl"), o.bool("aboveLine") == true)
        }
    }
}
