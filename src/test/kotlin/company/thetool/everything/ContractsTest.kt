package company.thetool.everything

import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Test

/** Contracts, signing and templates; skills, routines, workflows and sequences (issue 10's jobs). */
class ContractsTest : AppTest() {

    private val sam = "0a1b2c3d-0000-4000-8000-000000000001"
    private val workspace = "0b000000-0000-4000-8000-000000000001"
    private val docId = "1c000000-0000-4000-8000-000000000001"
    private val tables get() = servers.running.tables
    private val store get() = servers.running.resources.store

    private fun row(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) { null -> kotlinx.serialization.json.JsonNull; is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    })

    /** Waits until the stand-in holds what the screen's last action wrote. */
    private fun waitForStandIn(check: () -> Boolean) = phone.waitUntil { synchronized(tables) { check() } }

    private fun open(href: String) {
        signIn()
        phone.waitFor("Account menu")
        phone.open(href)
    }

    private fun seedDocument() {
        tables.rows("documents") += row(
            "id" to docId, "owner_id" to sam, "title" to "Master services agreement", "status" to "sent",
            "visibility" to "workspace", "created_at" to "2026-12-01T10:00:00Z", "updated_at" to "2026-12-01T10:00:00Z",
        )
        tables.rows("recipients") += row(
            "id" to "1c000000-0000-4000-8000-000000000101", "document_id" to docId, "name" to "Dana Whitfield",
            "email" to "dana@northwind.example", "status" to "sent", "signing_order" to 1,
        )
    }

    @Test
    fun theContractsListShowsTheWorkspacesDocuments() {
        seedDocument()
        open("/contracts")
        phone.waitFor("Master services agreement")
    }

    @Test
    fun creatingAnInvoiceOpensANewDraftOrder() {
        open("/contracts/new")
        phone.tap("Create an invoice")
        phone.waitUntil {
            (store["api.example/api/purchase-orders"] as? JsonArray)?.any {
                Tables.text((it as JsonObject)["doc_type"]) == "invoice" && Tables.text(it["status"]) == "draft"
            } == true
        }
    }

    @Test
    fun aContractsDetailShowsItsRecipients() {
        seedDocument()
        open("/contracts/$docId")
        phone.waitFor("Master services agreement")
        phone.waitFor("Dana Whitfield")
    }

    @Test
    fun aSigningLinkShowsTheDocumentToSign() {
        store["api.example/api/sign/tok-123"] = buildJsonObject {
            putJsonObject("document") { put("title", "Mutual NDA"); put("status", "sent") }
            putJsonObject("recipient") { put("name", "Dana Whitfield"); put("status", "sent") }
            putJsonArray("fields") {}
        }
        open("/sign/tok-123")
        phone.waitFor("Mutual NDA")
    }

    @Test
    fun aNewMessagingTemplateIsSaved() {
        open("/templates/messaging/new")
        phone.type("e.g. Follow-up after demo", "Renewal nudge")
        phone.tap("Save")
        waitForStandIn { tables.rows("email_templates").any { Tables.text(it["name"]) == "Renewal nudge" && Tables.text(it["user_id"]) == sam } }
    }

    @Test
    fun theSkillsListShowsTheSkills() {
        store["api.example/api/skills"] = JsonArray(listOf(row("id" to "sk-1", "name" to "Qualify inbound lead", "description" to "Score and route")))
        open("/skills")
        phone.waitFor("Qualify inbound lead")
    }

    @Test
    fun theRoutinesListShowsTheRoutines() {
        store["api.example/api/routines"] = JsonArray(listOf(row("id" to "rt-1", "name" to "Monday pipeline digest", "enabled" to true)))
        open("/routines")
        phone.waitFor("Monday pipeline digest")
    }

    @Test
    fun theWorkflowsListShowsTheWorkflows() {
        tables.rows("workflows") += row(
            "id" to "1d000000-0000-4000-8000-000000000001", "name" to "New lead follow-up", "status" to "active",
            "owner_id" to sam, "workspace_id" to workspace, "updated_at" to "2026-12-01T10:00:00Z",
        )
        open("/workflows")
        phone.waitFor("New lead follow-up")
    }

    @Test
    fun theSequencesListShowsTheSequences() {
        tables.rows("sequences") += row(
            "id" to "1e000000-0000-4000-8000-000000000001", "name" to "Trial onboarding", "status" to "active",
            "kind" to "contact_outreach", "user_id" to sam, "workspace_id" to workspace, "updated_at" to "2026-12-01T10:00:00Z",
        )
        open("/sequences")
        phone.waitFor("Trial onboarding")
    }
}
