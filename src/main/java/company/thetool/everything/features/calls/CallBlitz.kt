/*
 * Holds one in-memory dialing selection as Compose state, so screens that read it recompose on
 * change: ordered contact, task and company id lists, plus cached person and task details keyed by
 * id. restore fetches the server copy once and adopts it only when nothing is picked locally. Each
 * toggle, add, order, remove and clear call ends with save, which sends the three id lists after a
 * short pause. save does nothing until restore has run, so edits made before that stay local.
 * reset returns everything to the unrestored state.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.stringValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Active dialing session: selected people, tasks and companies shared across screens.
 */
object CallBlitz {
    // Contacts added together with each company, so removing the company drops them together.
    private val companyContacts = mutableMapOf<String, List<String>>()

    var contactIds by mutableStateOf(emptyList<String>()); private set
    var taskIds by mutableStateOf(emptyList<String>()); private set
    var companyIds by mutableStateOf(emptyList<String>()); private set
    val people = mutableStateMapOf<String, BlitzPerson>()
    val tasks = mutableStateMapOf<String, BlitzTask>()

    /**
     * Counts tasks from the cached map, not taskIds, and the set removes duplicates; e.g. contacts
     * [a, b], task t1 with contact a and task t2 with none gives {a, b, t2}, so 3.
     */
    val count: Int get() {
        val ids = contactIds + tasks.values.filter { it.contactId == null }.map { it.id }
        return ids.toSet().size
    }
    val isEmpty: Boolean get() = contactIds.isEmpty() && taskIds.isEmpty()
    val summary: String get() {
        // Companies come from cached people's companyId plus ticked companies; a contact missing
        // from the people cache adds no company.
        val companies = (contactIds.mapNotNull { people[it]?.companyId } + companyIds).toSet()
        val c = if (contactIds.size == 1) "1 person" else "${contactIds.size} people"
        return if (companies.isEmpty()) c
        else "$c from ${companies.size} ${if (companies.size == 1) "company" else "companies"}"
    }

    private var restored = false
    private var saveJob: Job? = null

    fun reset() {
        saveJob?.cancel()
        // Clearing the flag lets the next restore fetch again and blocks saves until it does.
        restored = false
        contactIds = emptyList(); taskIds = emptyList();
        companyIds = emptyList(); companyContacts.clear()
        tasks.clear(); people.clear()
    }

    /** Loads the blitz from the server once. Only fills an empty in-memory list. */
    suspend fun restore() {
        if (restored) return
        // Set before the fetch, so a failed or empty response still counts as restored and later
        // edits get saved.
        restored = true
        val data = runCatching { Api.getJson("/api/dial-list", true) as? JsonObject }.getOrNull() ?: return
        val serverContacts = data.arr("contact_ids")?.mapNotNull { it.stringValue } ?: emptyList()
        val serverTasks = data.arr("task_ids")?.mapNotNull { it.stringValue } ?: emptyList()
        val serverCompanies = data.arr("company_ids")?.mapNotNull { it.stringValue } ?: emptyList()
        // Local picks win over the server copy; a server list with only company ids loads nothing.
        if (!isEmpty || (serverContacts.isEmpty() && serverTasks.isEmpty())) return
        for (id in serverTasks) BlitzTask.load(id)?.let { tasks[id] = it }
        for (p in BlitzPerson.load(serverContacts)) people[p.id] = p
        contactIds = serverContacts
        // Tasks whose details failed to load are left out of taskIds.
        taskIds = serverTasks.filter { it in tasks }
        companyIds = serverCompanies
    }

    fun toggle(person: BlitzPerson) {
        people[person.id] = person
        // The person stays in the people cache after being unticked.
        contactIds = if (person.id in contactIds) contactIds - person.id else contactIds + person.id
        save()
    }

    fun toggle(task: BlitzTask) {
        if (task.id in taskIds) {
            taskIds = taskIds - task.id
            tasks.remove(task.id)
            // The task's contact is dropped too, even if it was also picked on its own.
            task.contactId?.let { contactIds = contactIds - it }
        } else {
            taskIds = taskIds + task.id
            tasks[task.id] = task
            task.contactId?.let { cid ->
                people[cid] = BlitzPerson(cid, task.contactName ?: "Unknown", task.contactImage,
                    task.companyId, task.companyName, task.companyDomain, task.contactPhone)
                if (cid !in contactIds) contactIds = contactIds + cid
            }
        }
        save()
    }

    /** Group add: ticking a company adds its contacts that are not selected yet in one
     *  step; unticking it removes those same contacts again. */
    fun toggleCompany(id: String, contacts: List<BlitzPerson>) {
        if (id in companyIds) {
            companyIds = companyIds - id
            // Only the contacts this company tick added are removed, so ones picked earlier stay.
            val members = (companyContacts.remove(id) ?: emptyList()).toSet()
            contactIds = contactIds.filterNot { it in members }
        } else {
            companyIds = companyIds + id
            // Contacts already picked are not recorded under the company, so unticking it keeps
            // them.
            val added = contacts.filter { it.id !in contactIds }
            added.forEach { people[it.id] = it }
            companyContacts[id] = added.map { it.id }
            contactIds = contactIds + added.map { it.id }
        }
        save()
    }

    fun add(found: List<BlitzPerson>) {
        found.forEach { people[it.id] = it }
        val existing = contactIds.toSet()
        contactIds = contactIds + found.map { it.id }.filterNot { it in existing }.distinct()
        save()
    }

    /** Puts the picks in the queue's order (by entry id: a task's, else a person's), so a reordered queue comes back so. */
    fun order(ids: List<String>) {
        // indexOf gives -1 for ids missing from the list, so those sort first; sortedBy is stable,
        // so they keep their relative order.
        contactIds = contactIds.sortedBy { ids.indexOf(it) }
        taskIds = taskIds.sortedBy { ids.indexOf(it) }
        save()
    }

    /** Drop one person from the blitz. */
    fun remove(contactId: String) {
        contactIds = contactIds - contactId
        save()
    }

    /**
     * Unlike reset, the people cache and the restored flag are kept, so the now empty lists are
     * saved.
     */
    fun clear() { contactIds = emptyList(); taskIds = emptyList(); companyIds = emptyList()
        companyContacts.clear(); tasks.clear(); save() }

    /** Persist the current blitz (fire-and-forget, debounced). */
    private fun save() {
        if (!restored) return
        // Cancelling the pending job means only the last state within 400 ms is sent; the body is
        // captured now, not when the delay ends.
        saveJob?.cancel()
        val body = mapOf("contact_ids" to contactIds, "task_ids" to taskIds, "company_ids" to companyIds)
        saveJob = scope.launch {
            kotlinx.coroutines.delay(400)
            // Failures are ignored, and the selection is not retried.
            runCatching { Api.patchJson("/api/dial-list", body) }
        }
    }

    /**
     * SupervisorJob keeps one failed save from cancelling the scope and later saves.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main.immediate
    )
}
