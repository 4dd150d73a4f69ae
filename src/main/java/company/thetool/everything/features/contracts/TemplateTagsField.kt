/*
 * Links a saved messaging template to workspace tags and to personas through the server's
 * tag-entity and messaging-link endpoints. Each composable loads its data in a LaunchedEffect
 * keyed by the template id and keeps it in MutableState lists. Those lists go to top-level
 * helpers, which call the server and then update the state. Tag chips change only after a request
 * succeeds; a failure leaves the list as it was and shows a toast.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.EditorSheet
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The tags and personas of a saved messaging template ([contractId] is the template's id).

private const val TAG_ENTITY = "email_template"

/** The template's tags as chips; "Tags…" opens the workspace's tags to toggle. */
@Composable
fun TemplateTagsField(contractId: String) {
    val scope = rememberCoroutineScope()
    val all = remember { mutableStateOf<List<J>>(emptyList()) }
    val tags = remember { mutableStateOf<List<J>>(emptyList()) }
    val open = remember { mutableStateOf(false) }
    LaunchedEffect(contractId) {
        // All workspace tags, sorted by name, are loaded for the picker sheet; a failure leaves
        // the list empty.
        all.value = runCatching { CAPI.rows(Db.from("tags").select("*").order("name")) }.getOrDefault(emptyList())
        tags.value = runCatching {
            // The response is an object keyed by entity id, and this template's tags are the array
            // under its own id. A failure gives no chips.
            CAPI.json("GET", "/api/tags/entities?entity_type=$TAG_ENTITY&entity_ids=$contractId")[contractId].array
        }.getOrDefault(emptyList())
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CLabel("Tags")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (t in tags.value) {
                // Each chip's remove control unlinks that tag on the server and then drops it.
                CTagChip(t["name"].text ?: "", t["color"].text, onRemove = { templateTagsFieldRemove(scope, contractId, tags, t) })
            }
            OatButton("Tags…", icon = Icon.tag) { open.value = true }
        }
    }
    if (open.value) {
        EditorSheet(title = "Tags", onDismiss = { open.value = false }) {
            // The sheet gets both the full tag list and this template's tags, along with the scope
            // and id it needs to call the add and remove helpers.
            TemplateTagsFieldContent(all, scope, contractId, tags)
        }
    }
}

/** Tags template [templateId] with [t]; the chip shows once the server has it. */
fun templateTagsFieldAdd(scope: CoroutineScope, templateId: String, tags: MutableState<List<J>>, t: J) {
    // Launched on the caller's scope, so the request ends if the composition that owns that scope
    // leaves.
    scope.launch {
        try {
            CAPI.json("POST", "/api/tags/entities", mapOf("entity_type" to TAG_ENTITY, "entity_id" to templateId, "tag_id" to t["id"].text))
            // The chip is appended only after the POST succeeds, so a failed call leaves no chip.
            tags.value = tags.value + t
        } catch (e: Exception) {
            CToasts.show("Failed to add tag", true)
        }
    }
}

/** Removes tag [t] from template [templateId]. */
fun templateTagsFieldRemove(scope: CoroutineScope, templateId: String, tags: MutableState<List<J>>, t: J) {
    scope.launch {
        try {
            CAPI.json("DELETE", "/api/tags/entities", mapOf("entity_type" to TAG_ENTITY, "entity_id" to templateId, "tag_id" to t["id"].text))
            // Entries are removed by matching id text, so every entry with that tag id leaves the
            // list.
            tags.value = tags.value.filterNot { it["id"].text == t["id"].text }
        } catch (e: Exception) {
            CToasts.show("Failed to remove tag", true)
        }
    }
}

/** The template's persona links, and the personas that can be linked. */
suspend fun templatePersonasFieldLoad(templateId: String, links: MutableState<List<J>>, personas: MutableState<List<J>>) {
    // The response may be a bare array or an object with "links"; the second is used when the
    // first is empty. Links with no template_id or with this template's id are kept. A failed call
    // leaves the previous list.
    runCatching { CAPI.json("GET", "/api/icp/messaging-links?template_id=$templateId") }.getOrNull()?.let { r ->
        links.value = r.array.ifEmpty { r["links"].array }.filter { it["template_id"].text == null || it["template_id"].text == templateId }
    }
    // Personas are read in the same way, as a bare array or under "personas".
    runCatching { CAPI.json("GET", "/api/icp/personas") }.getOrNull()?.let { r ->
        personas.value = r.array.ifEmpty { r["personas"].array }
    }
}

/** The personas this template is written for; a menu links another one. */
@Composable
fun TemplatePersonasField(contractId: String) {
    val scope = rememberCoroutineScope()
    val links = remember { mutableStateOf<List<J>>(emptyList()) }
    val personas = remember { mutableStateOf<List<J>>(emptyList()) }
    LaunchedEffect(contractId) { templatePersonasFieldLoad(contractId, links, personas) }
    // These are the ids already linked to this template, used to keep those personas out of the
    // link menu.
    val linkedIds = links.value.mapNotNull { it["persona_profile_id"].text }.toSet()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CLabel("Personas")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (l in links.value) {
                val pid = l["persona_profile_id"].text
                // A link whose persona is not in the loaded list, or not loaded yet, shows as
                // "Persona".
                val name = personas.value.firstOrNull { it["id"].text == pid }?.get("name")?.text ?: "Persona"
                // Only a link that has an id can be removed.
                CChip(name, onRemove = { l["id"].text?.let { lid -> scope.launch { unlinkPersona(lid, links) } } })
            }
            // The menu appears only while some persona is still unlinked.
            val free = personas.value.filter { it["id"].text !in linkedIds }
            val menu = remember { mutableStateOf(false) }
            if (free.isNotEmpty()) GlassMenu(state = menu, trigger = { OatButton("Link persona…", icon = Icon.plus) { menu.value = true } }) {
                free.forEach { p -> item(p["name"].text ?: "Persona", onClick = { scope.launch { linkPersona(contractId, p, links, personas) } }) }
            }
        }
    }
}
