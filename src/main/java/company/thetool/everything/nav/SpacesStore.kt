package company.thetool.everything.nav

import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Shared spaces data for the sidebar plus the selected space. One instance
 * shared by the drawer and its pages.
 *
 * Selecting a space stays LOCAL — it is only stored in the local prefs.
 * Hide, reorder, rename and tab edits are written to the remote row.
 */
object SpacesStore {
    // Local prefs keys (EverythingApp's plain SharedPreferences): the cached blob
    // so the strip renders before the network refresh, plus the
    // LOCALLY-selected space id.
    private const val CACHE_KEY = "sidebar-spaces-cache"
    private const val ACTIVE_KEY = "sidebar-active-space"

    private val _spaces = MutableStateFlow<List<UserSpace>>(listOf(UserSpace.main))
    val spaces: StateFlow<List<UserSpace>> = _spaces
    private val _activeId = MutableStateFlow(UserSpace.main.id)
    val activeId: StateFlow<String> = _activeId

    val active: UserSpace
        get() = _spaces.value.firstOrNull { it.id == _activeId.value }
            ?: _spaces.value.firstOrNull() ?: UserSpace.main

    init {
        // Synchronous disk→memory bootstrap so the cached spaces show before load().
        EverythingApp.prefs.getString(CACHE_KEY, null)?.let { apply(it) }
    }

    // Parses a cached/remote blob. Active id: persisted local → remote row →
    // first space, taking the first one that still exists.
    private fun apply(text: String) {
        // Unparseable text or a non-array root leaves the current state untouched; an empty array (a user
        // with no row yet) gives the default Main space, so the last user's spaces never stay.
        val root = runCatching { AppJson.parse(text) }.getOrNull() as? JsonArray ?: return
        val row = root.firstOrNull() as? JsonObject ?: JsonObject(emptyMap())
        _spaces.value = row.arr("spaces").objects()
            .mapNotNull { runCatching { UserSpace.from(it) }.getOrNull() }
            .ifEmpty { listOf(UserSpace.main) }
        // The persisted local id wins over the remote one, and an id that no longer matches a
        // space is skipped. The fallback index 0 always exists because the list is never empty.
        _activeId.value = listOf(
            EverythingApp.prefs.getString(ACTIVE_KEY, null),
            row.str("active_space_id"),
        ).firstNotNullOfOrNull { id -> id?.takeIf { candidate -> _spaces.value.any { it.id == candidate } } }
            ?: _spaces.value[0].id
    }

    /** Load + cache the user's spaces row for the current workspace. */
    suspend fun load() {
        val userId = AppSession.userId ?: return
        // The workspace id comes from the profile, so load it first if missing.
        if (AppSession.profile.value == null) AppSession.loadProfile()
        val workspaceId = AppSession.workspaceId ?: return
        runCatching {
            Db.from("user_spaces")
                .select("spaces, active_space_id")
                .eq("user_id", userId).eq("workspace_id", workspaceId).limit(1).execute()
        }.onSuccess { row ->
            val text = row.json.toString()
            EverythingApp.prefs.edit().putString(CACHE_KEY, text).apply()
            apply(text)
        }
    }

    /**
     * Select the space if it exists and persist the choice in the local prefs
     * only.
     */
    fun select(id: String) {
        // Re-selecting the active space gives no haptic and no prefs write.
        if (id == _activeId.value) return
        if (_spaces.value.none { it.id == id }) return
        Haptic.selection()
        _activeId.value = id
        EverythingApp.prefs.edit().putString(ACTIVE_KEY, id).apply()
    }

    /** Step the active space by [delta] (−1 prev / +1 next); out of range does nothing. */
    fun step(delta: Int) {
        val list = _spaces.value
        // If the active id is missing, indexOfFirst gives −1, so +1 selects the first space.
        // Example: with 3 spaces and index 2 active, +1 gives 3, which is out of range.
        val i = list.indexOfFirst { it.id == _activeId.value } + delta
        if (i in list.indices) select(list[i].id)
    }

    /** Read-modify-write of one space object in the remote `spaces` array, then
     *  reload. A failed request warns. */
    private suspend fun edit(spaceId: String, mutate: (MutableMap<String, JsonElement>) -> Unit) {
        val userId = AppSession.userId ?: return
        val workspaceId = AppSession.workspaceId ?: return
        runCatching {
            val row = Db.from("user_spaces").select("spaces")
                .eq("user_id", userId).eq("workspace_id", workspaceId).limit(1).execute().obj ?: return
            val blob = row["spaces"] as? JsonArray ?: return
            val list = blob.toMutableList()
            val i = list.indexOfFirst { (it as? JsonObject)?.str("id") == spaceId }
            if (i < 0) return
            // Index i only ever matches a JsonObject, so this cast holds.
            val obj = (list[i] as JsonObject).toMutableMap()
            mutate(obj)
            list[i] = JsonObject(obj)
            Db.from("user_spaces").update(
                mapOf("spaces" to JsonArray(list), "updated_at" to Instant.now().toString()),
            ).eq("user_id", userId).eq("workspace_id", workspaceId).execute()
        }.onFailure { Haptic.warning() }
        // Runs after success and failure alike, so the optimistic local change is replaced by
        // whatever the server now holds.
        load()
    }

    suspend fun rename(spaceId: String, name: String) {
        val t = name.trim()
        if (t.isEmpty()) return
        edit(spaceId) { it["name"] = JsonPrimitive(t) }
    }

    private fun strings(v: JsonElement?): MutableList<String> =
        (v as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toMutableList() ?: mutableListOf()

    /** Hide/show an entry, optimistically, patching just that space's
     *  `hidden` array. */
    suspend fun setHidden(href: String, hidden: Boolean, spaceId: String) {
        _spaces.value = _spaces.value.map {
            if (it.id != spaceId) it
            else it.copy(hidden = if (hidden) (it.hidden + href).distinct() else it.hidden - href)
        }
        edit(spaceId) { obj ->
            val list = strings(obj["hidden"])
            // The remote array gets the same no-duplicate rule as the local copy.
            if (hidden) { if (href !in list) list.add(href) } else list.remove(href)
            obj["hidden"] = JsonArray(list.map { JsonPrimitive(it) })
        }
    }

    /** Persist reorder of one space's visible entries. Hidden entries are kept
     *  (appended after) so a pure reorder never drops one. */
    suspend fun setAppOrder(visible: List<String>, spaceId: String) {
        val space = _spaces.value.firstOrNull { it.id == spaceId } ?: return
        // Example: visible [a, b] with hidden [c, b] gives [a, b, c]; a hidden entry shown in
        // `visible` is not repeated.
        val combined = visible + space.hidden.filter { it !in visible }
        _spaces.value = _spaces.value.map { if (it.id == spaceId) it.copy(order = combined) else it }
        edit(spaceId) { it["order"] = JsonArray(combined.map { p -> JsonPrimitive(p) }) }
    }

    // ── Tab mutations.

    /** Pin a URL to a space's tabs unless it is already there at root or inside
     *  a folder. Works on the raw `tabs` so folders are kept as they are. */
    suspend fun addTab(url: String, title: String?, imageUrl: String?, spaceId: String) {
        val t = url.trim()
        if (t.isEmpty()) return
        edit(spaceId) { obj ->
            val items = (obj["tabs"] as? JsonArray)?.toMutableList() ?: mutableListOf()
            val roots = items.filterIsInstance<JsonObject>()
            // Only root tabs and one level of folder children are checked.
            val dup = roots.any { it.str("url") == t ||
                it.arr("tabs").objects().any { c -> c.str("url") == t } }
            // Returns only from the lambda: the unchanged object is still written back with a new
            // `updated_at`, and the reload still runs.
            if (dup) return@edit
            val item = mutableMapOf<String, JsonElement>(
                "id" to JsonPrimitive(UUID.randomUUID().toString()),
                "type" to JsonPrimitive("tab"),
                "url" to JsonPrimitive(t),
            )
            // An empty title or image URL is left out rather than stored as "".
            if (!title.isNullOrEmpty()) item["title"] = JsonPrimitive(title)
            if (!imageUrl.isNullOrEmpty()) item["imageUrl"] = JsonPrimitive(imageUrl)
            items.add(JsonObject(item))
            obj["tabs"] = JsonArray(items)
        }
    }

    /** Remove a tab by id at root or inside a folder; folders themselves are kept. */
    suspend fun removeTab(id: String, spaceId: String) {
        _spaces.value = _spaces.value.map { s ->
            if (s.id != spaceId) s else s.copy(tabs = s.tabs.mapNotNull { item ->
                when (item) {
                    is SpaceItem.Tab -> if (item.tab.id == id) null else item
                    is SpaceItem.Folder -> {
                        val keep = item.folder.tabs.filterNot { it.id == id }
                        SpaceItem.Folder(item.folder.copy(tabs = keep))
                    }
                }
            })
        }
        edit(spaceId) { obj ->
            val items = obj["tabs"] as? JsonArray ?: return@edit
            val next = items.objects().mapNotNull { o ->
                if (o.str("id") == id) null
                else {
                    val kids = o["tabs"] as? JsonArray
                    // Only entries carrying a `tabs` array are treated as folders; a folder
                    // emptied this way is kept.
                    if (kids != null) {
                        val m = o.toMutableMap()
                        m["tabs"] = JsonArray(kids.objects().filterNot { it.str("id") == id })
                        JsonObject(m)
                    } else o
                }
            }
            obj["tabs"] = JsonArray(next)
        }
    }
}
