package company.thetool.everything

import company.thetool.everything.standins.Tables
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable

/** Skills, routines, workflows and sequences: their detail pages and builders. */
class AutomationTest : AppTest() {

    private val sam = "0a1b2c3d-0000-4000-8000-000000000001"
    private val workspace = "0b000000-0000-4000-8000-000000000001"
    private val workflowId = "1d000000-0000-4000-8000-0000000000a1"
    private val sequenceId = "1e000000-0000-4000-8000-0000000000a1"
    private val tables get() = servers.running.tables
    private val store get() = servers.running.resources.store

    private fun seedWorkflow(deleted: Boolean = false) {
        tables.rows("workflows") += row(
            "id" to workflowId, "name" to "Stale deal nudge", "status" to "active", "trigger_type" to "manual",
            "owner_id" to sam, "workspace_id" to workspace, "updated_at" to "2026-12-01T10:00:00Z",
            "deleted_at" to if (deleted) "2026-12-02T10:00:00Z" else null,
        )
    }

    private fun seedSequence(status: String = "draft") {
        tables.rows("sequences") += row(
            "id" to sequenceId, "name" to "Webinar follow-up", "status" to status, "kind" to "contact_outreach",
            "user_id" to sam, "workspace_id" to workspace, "created_at" to "2026-12-01T10:00:00Z", "updated_at" to "2026-12-01T10:00:00Z",
        )
        tables.rows("sequence_steps") += row(
            "id" to "1e000000-0000-4000-8000-0000000000b1", "sequence_id" to sequenceId, "step_type" to "send_email",
            "position" to 0, "delay_minutes" to 0, "execution_mode" to "automatic",
        )
    }

    /** Maya Chen enrolled, active, on the seeded sequence's first step. */
    private fun enrollMaya() {
        tables.rows("sequence_enrollments") += row(
            "id" to "1e000000-0000-4000-8000-0000000000c1", "sequence_id" to sequenceId, "contact_id" to "0e000000-0000-4000-8000-000000000001",
            "status" to "active", "current_step_id" to "1e000000-0000-4000-8000-0000000000b1", "created_at" to "2026-12-02T10:00:00Z",
        )
    }

    @Test
    fun aSkillsPageShowsItsInstructionsAndRuns() {
        store["api.example/api/skills"] = JsonArray(listOf(row("id" to "sk-9", "name" to "Draft a renewal email", "description" to "For accounts near renewal", "instructions" to "Write a short renewal note")))
        open("/skills/sk-9")
        phone.waitFor("Draft a renewal email")
        phone.waitFor("For accounts near renewal")
    }

    @Test
    fun runningARoutineQueuesARun() {
        store["api.example/api/routines"] = JsonArray(listOf(row("id" to "rt-9", "name" to "Friday forecast", "enabled" to true)))
        open("/routines/rt-9")
        phone.waitFor("Friday forecast")
        phone.tap("Run now")
        phone.waitUntil { (store["api.example/api/routines/rt-9/runs"] as? JsonArray)?.any { Tables.text((it as JsonObject)["status"]) == "pending" } == true }
    }

    /** The run history lists its runs one under another under the header, and a pull shows a run added meanwhile. */
    @Test
    fun aWorkflowsPageShowsItsRuns() {
        seedWorkflow()
        // The run history is the workflow's workflow_runs rows, as the list counts them.
        tables.rows("workflow_runs") += row("id" to "run-1", "workflow_id" to workflowId, "status" to "failed", "started_at" to "2026-12-03T10:00:00Z", "error" to "Mailbox full")
        open("/workflows/$workflowId")
        phone.waitFor("Stale deal nudge")
        phone.tap("Failed")
        phone.waitFor("Mailbox full")
        phone.waitFor("1 run")
        tables.rows("workflow_runs") += row("id" to "run-2", "workflow_id" to workflowId, "status" to "completed", "started_at" to "2026-12-04T10:00:00Z")
        phone.swipe("Stale deal nudge", "down", 300f)
        phone.waitFor("2 runs")
        // The opened run stays open under the newer one.
        phone.waitFor("Mailbox full")
        fun drawn(text: String) = rule.onNode(hasText(text), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        assertTrue(drawn("Done").top >= drawn("Stale deal nudge").bottom && drawn("Failed").top >= drawn("Done").bottom)
    }

    @Test
    fun addingAStepToAWorkflowSavesItsNodes() {
        seedWorkflow()
        open("/workflows")
        phone.tap("Stale deal nudge")
        phone.tap("Add step")
        phone.tap("Create task")
        waitForStandIn { tables.rows("workflow_nodes").any { Tables.text(it["workflow_id"]) == workflowId && Tables.text(it["action_type"]) == "create_task" } }
        // A step added just before leaving the builder is saved as well.
        phone.tap("Add step")
        phone.tap("Send email")
        phone.back()
        waitForStandIn { tables.rows("workflow_nodes").any { Tables.text(it["workflow_id"]) == workflowId && Tables.text(it["action_type"]) == "send_email" } }
        phone.waitFor("2 steps")
    }

    /** A trigger picked in the builder reads by its label in the list, as in the builder. */
    @Test
    fun aScheduledWorkflowReadsOnAScheduleInTheList() {
        seedWorkflow()
        open("/workflows")
        phone.tap("Stale deal nudge")
        phone.tap("Tap to change")
        phone.tap("Choose a trigger")
        phone.tap("On a schedule")
        phone.tap("Save")
        phone.waitFor("Saved")
        phone.back()
        phone.waitFor("Search workflows")
        phone.waitFor("On a schedule")
    }

    /** A deal stage trigger's To is the stage as a deal holds it (its value), and the builder reads it as a stage, not an id. */
    @Test
    fun aDealStageTriggersStageIsTheDealsStage() {
        seedWorkflow()
        open("/workflows/$workflowId/edit")
        phone.tap("Tap to change")
        phone.tap("Choose a trigger")
        phone.tap("Deal stage changed")
        phone.tap("Any", 2)
        phone.tap("Won")
        phone.tap("Save")
        phone.waitFor("To Closed Won")
        waitForStandIn { Tables.text((tables.byId("workflows", workflowId)!!["trigger_config"] as? JsonObject)?.get("to")) == "closed_won" }
    }

    /** An AI step's output keys typed as a person does, a comma then the next key, are saved as two keys. */
    @Test
    fun anAiStepsOutputKeysAreTypedCommaByComma() {
        seedWorkflow()
        open("/workflows/$workflowId/edit")
        phone.tap("Add step")
        phone.tap("AI step")
        phone.tap("AI step")
        phone.type("e.g. score, summary", "score")
        fun field() = rule.onNode(hasSetTextAction() and hasText("score", substring = true))
        field().performTextInput(",")
        field().performTextInput(" summary")
        phone.tap("Save")
        waitForStandIn { tables.rows("workflow_nodes").any { Tables.text(it["workflow_id"]) == workflowId &&
            ((it["config"] as? JsonObject)?.get("outputs") as? JsonArray)?.map { o -> Tables.text((o as JsonObject)["key"]) } == listOf("score", "summary") } }
    }

    /** A sequence's page shows its steps, and a step added from its Edit steps on coming back. */
    @Test
    fun aSequencesPageShowsItsSteps() {
        seedSequence()
        open("/sequences/$sequenceId")
        phone.waitFor("Webinar follow-up")
        phone.waitFor("New Email")
        phone.tap("Edit steps")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Add step"))
        phone.tap("Add step")
        phone.tap("View Profile")
        phone.back()
        phone.waitFor("2. View Profile")
    }

    /** A name blanked and saved is not kept: the field shows the saved name again and Save name goes. */
    @Test
    fun aBlankedSequenceNameGoesBack() {
        seedSequence()
        open("/sequences/$sequenceId")
        phone.type("Webinar follow-up", "")
        phone.tap("Save name")
        phone.waitGone("Save name")
        rule.onNode(hasSetTextAction() and hasText("Webinar follow-up")).assertExists()
    }

    @Test
    fun aSequencesCardOpensItsPage() {
        seedSequence()
        open("/sequences")
        phone.tap("Cards")
        phone.tap("Webinar follow-up")
        phone.waitFor("Activate")
        phone.waitFor("New Email")
    }

    /** The overview's metrics count the enrollments: who has had the email step, and who replied. */
    @Test
    fun aSequencesOverviewCountsItsEnrollments() {
        seedSequence()
        tables.rows("sequence_steps") += row(
            "id" to "1e000000-0000-4000-8000-0000000000b2", "sequence_id" to sequenceId, "step_type" to "call",
            "position" to 1, "delay_minutes" to 0, "execution_mode" to "manual",
        )
        listOf("c1" to "1e000000-0000-4000-8000-0000000000b2", "c2" to "1e000000-0000-4000-8000-0000000000b1").forEachIndexed { n, (e, step) ->
            tables.rows("sequence_enrollments") += row(
                "id" to "1e000000-0000-4000-8000-0000000000$e", "sequence_id" to sequenceId, "contact_id" to "0e000000-0000-4000-8000-00000000000${n + 1}",
                "status" to "active", "current_step_id" to step, "created_at" to "2026-12-02T10:00:00Z",
                "replied_at" to if (n == 0) "2026-12-03T10:00:00Z" else null,
            )
        }
        open("/sequences/$sequenceId")
        phone.waitFor("REPLY RATE")
        phone.waitFor("100%")
        phone.waitFor("50%")
        phone.waitFor("2026-12-02: 2 added, 1 replied")
    }

    /** Steps added in the builder opened from the list are saved; one added and left at once counts in the list. */
    @Test
    fun addingAStepToASequenceSavesItsSteps() {
        seedSequence()
        open("/sequences")
        phone.tap("List")
        phone.tap("Webinar follow-up")
        phone.waitFor("New Email")
        // The button sits below the steps, past the fold of the list.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Add step"))
        phone.tap("Add step")
        phone.tap("View Profile")
        fun steps() = tables.rows("sequence_steps").filter { Tables.text(it["sequence_id"]) == sequenceId }
            .sortedBy { Tables.text(it["position"])?.toInt() }.map { Tables.text(it["step_type"]) }
        waitForStandIn { steps() == listOf("send_email", "linkedin_profile_view") }
        // The steps' buttons by their labels: the new step moved above the email, then the email deleted.
        phone.tap("Move up")
        waitForStandIn { steps() == listOf("linkedin_profile_view", "send_email") }
        phone.tap("Delete step", 2)
        waitForStandIn { steps() == listOf("linkedin_profile_view") }
        // A step added after two deletions shows last, moves up, and keeps its place on reopening.
        fun add(label: String) { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Add step")); phone.tap("Add step"); phone.tap(label) }
        add("Call"); add("Custom Task")
        phone.tap("Delete step"); phone.tap("Delete step")
        add("Wait / Delay")
        fun shown() = phone.texts().filter { it == "Custom Task" || it == "Wait / Delay" }
        phone.waitUntil { shown() == listOf("Custom Task", "Wait / Delay") }
        phone.tap("Move up")
        waitForStandIn { steps() == listOf("delay", "custom") }
        // A step added and left at once counts in the list's steps.
        add("Call"); phone.back()
        phone.waitUntil { phone.texts().dropWhile { it != "Webinar follow-up" }.takeWhile { it != "steps" }.lastOrNull() == "3" }
        phone.tap("Webinar follow-up")
        phone.waitUntil { shown() == listOf("Wait / Delay", "Custom Task") }
    }

    /** A step deleted, the builder left with its toast up, and Undo tapped there: the step is back on reopening.
     *  Deleted again, left and reopened, Undo tapped in the reopened builder shows the step there. Deleted once more,
     *  a step added in the reopened builder and left at once, Undo keeps both. */
    @Test
    fun aDeletedStepsUndoAfterLeavingTheBuilderKeepsIt() {
        seedSequence()
        open("/sequences/$sequenceId/edit")
        phone.tap("Delete step")
        fun kept() = tables.rows("sequence_steps").any { Tables.text(it["sequence_id"]) == sequenceId }
        waitForStandIn { !kept() }
        phone.back()
        phone.tap("Undo")
        waitForStandIn { kept() }
        phone.open("/sequences/$sequenceId/edit")
        phone.tap("Delete step")
        phone.back()
        waitForStandIn { !kept() }
        phone.open("/sequences/$sequenceId/edit")
        phone.waitFor("Add step")
        phone.tap("Undo")
        phone.waitFor("New Email")
        waitForStandIn { kept() }
        // Deleted and left, a step added in the reopened builder and left at once, then Undo: both are kept.
        phone.tap("Delete step")
        phone.back()
        waitForStandIn { !kept() }
        phone.open("/sequences/$sequenceId/edit")
        phone.tap("Add step")
        phone.tap("Wait / Delay")
        phone.back()
        phone.tap("Undo")
        waitForStandIn { tables.rows("sequence_steps").filter { Tables.text(it["sequence_id"]) == sequenceId }
            .sortedBy { Tables.text(it["position"])?.toInt() }.map { Tables.text(it["step_type"]) } == listOf("send_email", "delay") }
    }

    /** The builder's A/B switch is labelled: tapping its label turns the step's variants on. */
    @Test
    fun theAbSwitchTurnsAStepsVariantsOn() {
        seedSequence()
        open("/sequences/$sequenceId/edit")
        phone.tap("A/B Test")
        phone.waitFor("Variant B")
        waitForStandIn { tables.byId("sequence_steps", "1e000000-0000-4000-8000-0000000000b1")?.let { "variants" in it.toString() } == true }
    }

    /** A deleted workflow's runs page offers Restore (not Edit), and restoring brings it back. */
    @Test
    fun restoringADeletedWorkflowClearsItsDeletion() {
        seedWorkflow(deleted = true)
        open("/workflows/$workflowId")
        phone.waitFor("Stale deal nudge")
        phone.tap("Restore")
        waitForStandIn { tables.rows("workflows").any { Tables.text(it["id"]) == workflowId && it["deleted_at"] is JsonNull } }
        phone.waitFor("Edit")
    }

    /** Saved nodes follow the tree: a step added to a condition's arm later is sent right after the condition, under it. */
    @Test
    fun aConditionsArmStepsAreSavedNestedAndInTreeOrder() {
        seedWorkflow()
        open("/workflows/$workflowId/edit")
        phone.tap("Add step")
        phone.tap("Condition (if / otherwise)")
        phone.tap("Add step")
        phone.tap("Send webhook")
        phone.waitFor("If met")
        phone.tap("Add")
        phone.tap("Log a note")
        waitForStandIn { tables.rows("workflow_nodes").count { Tables.text(it["workflow_id"]) == workflowId } == 3 }
        val saved = synchronized(tables) { tables.rows("workflow_nodes").filter { Tables.text(it["workflow_id"]) == workflowId } }
            .sortedBy { Tables.text(it["position"])!!.toInt() }
        assertEquals(listOf("condition/null", "action/log_activity", "action/webhook"), saved.map { Tables.text(it["node_type"]) + "/" + Tables.text(it["action_type"]) })
        assertEquals(Tables.text(saved[0]["id"]) to "met", Tables.text(saved[1]["parent_node_id"]) to Tables.text(saved[1]["branch_key"]))
    }

    @Test
    fun theWorkflowsListSearchesAndItsRowMenuActs() {
        seedWorkflow()
        open("/workflows")
        phone.waitFor("Stale deal nudge")
        phone.tap("Search workflows")
        phone.waitFor("Search workflows...")
        // The field's placeholder is drawn beside it, not in it.
        rule.onNode(hasSetTextAction()).performTextInput("routing")
        phone.waitUntil { phone.texts().none { it == "Stale deal nudge" } }
        phone.waitFor("Demo request routing")
        phone.tap("Search workflows")
        phone.waitFor("Stale deal nudge")
        fun menu(item: String) {
            // The newest first: this one, then the seed's.
            rule.onAllNodes(hasContentDescription("Workflow actions")).onFirst().performClick()
            phone.tap(item)
        }
        fun stored() = tables.byId("workflows", workflowId)!!
        menu("Pause")
        waitForStandIn { Tables.text(stored()["status"]) == "paused" }
        menu("Activate")
        waitForStandIn { Tables.text(stored()["status"]) == "active" }
        menu("Delete")
        waitForStandIn { Tables.text(stored()["deleted_at"]) != null }
    }

    @Test
    fun aNewWorkflowFromTheListOpensInTheBuilder() {
        open("/workflows")
        phone.waitFor("Demo request routing")
        phone.tap("New workflow")
        waitForStandIn { tables.rows("workflows").any { Tables.text(it["name"]) == "Untitled Workflow" && Tables.text(it["owner_id"]) == sam } }
        phone.waitFor("Add step")
        assertTrue(phone.texts().none { it == "Workflow not found" })
    }

    @Test
    fun aNewSequenceFromTheListOpens() {
        open("/sequences")
        phone.waitFor("Customer onboarding")
        phone.tap("New sequence")
        phone.type("e.g. Q3 outbound", "Renewal outreach")
        phone.tap("Create")
        waitForStandIn { tables.rows("sequences").any { Tables.text(it["name"]) == "Renewal outreach" && Tables.text(it["workspace_id"]) == workspace } }
        phone.waitFor("Renewal outreach")
        // Its creator is its owner in the builder.
        phone.waitFor("Sam Rivera")
    }

    @Test
    fun aSequenceIsClonedWithItsStepsAndTheCopyDeleted() {
        seedSequence()
        open("/sequences/$sequenceId")
        phone.waitFor("Webinar follow-up")
        action("Duplicate")
        waitForStandIn { tables.rows("sequences").any { Tables.text(it["name"]) == "Webinar follow-up (Copy)" } }
        val copy = synchronized(tables) { Tables.text(tables.rows("sequences").single { Tables.text(it["name"]) == "Webinar follow-up (Copy)" }["id"]) }
        assertEquals(1, synchronized(tables) { tables.rows("sequence_steps").count { Tables.text(it["sequence_id"]) == copy } })
        phone.waitFor("Webinar follow-up (Copy)")
        action("Delete")
        waitForStandIn { tables.rows("sequences").none { Tables.text(it["id"]) == copy } && tables.byId("sequences", sequenceId) != null }
    }

    @Test
    fun enrollingTwoPeopleShowsThemInTheSequence() {
        seedSequence()
        open("/sequences/$sequenceId")
        phone.waitFor("Webinar follow-up")
        phone.tap("Add people")
        phone.tap("Maya Chen")
        phone.tap("Liam Ortiz")
        phone.tap("Next (2)")
        phone.tap("Enroll 2")
        waitForStandIn { tables.rows("sequence_enrollments").count { Tables.text(it["sequence_id"]) == sequenceId } == 2 }
        phone.tap("People")
        phone.waitFor("Maya Chen")
        phone.waitFor("Liam Ortiz")
    }

    @Test
    fun pausingAnEnrolledPersonPausesTheirEnrollment() {
        seedSequence()
        enrollMaya()
        open("/sequences/$sequenceId")
        phone.tap("People")
        phone.waitFor("Maya Chen")
        phone.tap("Pause")
        waitForStandIn { Tables.text(tables.byId("sequence_enrollments", "1e000000-0000-4000-8000-0000000000c1")!!["status"]) == "paused" }
    }

    /** A person's opt-out is undone within the toast's window, and sticks when left. */
    @Test
    fun optingAPersonOutCanBeUndone() {
        seedSequence()
        val enrollment = "1e000000-0000-4000-8000-0000000000c1"
        enrollMaya()
        open("/sequences/$sequenceId")
        phone.tap("People")
        phone.tap("Person actions")
        phone.tap("Mark opted out")
        phone.tap("Undo")
        phone.sleep(6.0)
        assertEquals("active", Tables.text(tables.byId("sequence_enrollments", enrollment)!!["status"]))
        phone.tap("Person actions")
        phone.tap("Mark opted out")
        phone.back()
        waitForStandIn { tables.byId("sequence_enrollments", enrollment)!!.let { Tables.text(it["status"]) == "unenrolled" && Tables.text(it["paused_reason"])!!.startsWith("Opted out") } }
    }

    /** The selection bar's Run tasks opens the tasks when a selected person has one open. */
    @Test
    fun runningTheSelectedPeoplesTasksOpensTheTasks() {
        seedSequence()
        enrollMaya()
        store["api.example/api/tasks"] = JsonArray(listOf(row(
            "id" to "t-1", "title" to "Call Maya about the webinar", "status" to "not_started", "owner_id" to sam,
            "contact_id" to "0e000000-0000-4000-8000-000000000001",
        )))
        open("/sequences/$sequenceId")
        phone.tap("People")
        phone.tap("Select Maya Chen")
        phone.tap("Run tasks")
        phone.waitFor("My tasks")
        phone.waitFor("Maya Chen")
    }

    /** The selection bar's Remove takes the selected people out of the sequence. */
    @Test
    fun theSelectionBarsRemoveUnenrollsThePeople() {
        seedSequence()
        enrollMaya()
        open("/sequences/$sequenceId")
        phone.tap("People")
        phone.tap("Select Maya Chen")
        phone.tap("Remove")
        waitForStandIn { Tables.text(tables.byId("sequence_enrollments", "1e000000-0000-4000-8000-0000000000c1")!!["status"]) == "unenrolled" }
        phone.waitFor("Unenrolled · Step 1: New Email")
    }

    @Test
    fun aSequencesTagIsThereAfterReload() {
        seedSequence()
        tables.rows("tags") += row("id" to "1e000000-0000-4000-8000-0000000000f1", "owner_id" to sam, "name" to "Webinars", "color" to "#6366f1")
        open("/sequences")
        phone.waitFor("Webinar follow-up")
        phone.tap("+ Tag")
        phone.tap("Webinars")
        waitForStandIn { tables.rows("sequence_tags").any { Tables.text(it["sequence_id"]) == sequenceId && Tables.text(it["tag_id"]) == "1e000000-0000-4000-8000-0000000000f1" } }
        phone.back()
        phone.open("/workflows")
        phone.open("/sequences")
        phone.waitFor("Webinar follow-up")
        phone.waitFor("Webinars")
    }

    /** A tag made from a card's picker is on the card and, once made, among the picker's tags. */
    @Test
    fun aTagCreatedFromACardIsOfferedByThePicker() {
        seedSequence()
        open("/sequences")
        phone.waitFor("Webinar follow-up")
        phone.tap("+ Tag")
        phone.type("Search Tags...", "Hot leads")
        phone.tap("Create \"Hot leads\"")
        waitForStandIn { synchronized(tables) { tables.rows("tags").singleOrNull { Tables.text(it["name"]) == "Hot leads" } }
            ?.let { tag -> tables.rows("sequence_tags").any { Tables.text(it["sequence_id"]) == sequenceId && Tables.text(it["tag_id"]) == Tables.text(tag["id"]) } } == true }
        phone.tap("Edit tags")
        phone.waitUntil { phone.texts().count { it == "Hot leads" } > 1 }
    }

    @Test
    fun untaggingASequenceFromItsCardRemovesTheLink() {
        seedSequence()
        val tag = "1e000000-0000-4000-8000-0000000000f1"
        tables.rows("tags") += row("id" to tag, "owner_id" to sam, "name" to "Webinars", "color" to "#6366f1")
        tables.rows("sequence_tags") += row("sequence_id" to sequenceId, "tag_id" to tag)
        open("/sequences")
        phone.tap("Edit tags")
        phone.tap("Webinars")
        waitForStandIn { tables.rows("sequence_tags").none { Tables.text(it["tag_id"]) == tag } }
    }

    @Test
    fun archivingASequenceFromTheListArchivesIt() {
        seedSequence("active")
        open("/sequences")
        phone.tap("List")
        phone.swipe("Webinar follow-up", "left")
        waitForStandIn { Tables.text(tables.byId("sequences", sequenceId)!!["status"]) == "archived" }
        phone.waitFor("Sequence archived")
        phone.waitGone("Webinar follow-up")
    }

    /** A failed person with no reason counts as "Step failed"; View lists them, showing they are away; Retry retries them. */
    @Test
    fun theFailureBannerNamesTheCauseAndViewShowsThePeople() {
        seedSequence("active")
        tables.rows("sequence_enrollments") += row(
            "id" to "1e000000-0000-4000-8000-0000000000c1", "sequence_id" to sequenceId, "contact_id" to "0e000000-0000-4000-8000-000000000001",
            "status" to "failed", "current_step_id" to "1e000000-0000-4000-8000-0000000000b1", "created_at" to "2026-12-02T10:00:00Z",
            "ooo_until" to "2099-01-15T10:00:00Z",
        )
        open("/sequences/$sequenceId")
        phone.waitFor("1 person failed: Step failed")
        phone.tap("View")
        phone.waitFor("Maya Chen")
        phone.waitFor("Away until Jan 15")
        // Retry puts them back in the sequence.
        phone.tap("Retry")
        phone.waitFor("Retrying 1 person")
        waitForStandIn { Tables.text(tables.byId("sequence_enrollments", "1e000000-0000-4000-8000-0000000000c1")!!["status"]) == "active" }
    }

    /** The skills list (the first commit's body) searches by name, and a row's menu deletes the skill. */
    @Test
    fun theSkillsListSearchesAndARowsMenuDeletes() {
        store["api.example/api/skills"] = JsonArray(listOf(row("id" to "sk-1", "name" to "Draft a renewal email"), row("id" to "sk-2", "name" to "Summarise a call")))
        open("/skills")
        phone.waitFor("Summarise a call")
        phone.tap("Search skills")
        phone.waitFor("Search skills...")
        rule.onNode(hasSetTextAction()).performTextInput("renewal")
        phone.waitGone("Summarise a call")
        phone.tap("Skill actions")
        phone.tap("Delete")
        phone.waitFor("Delete this skill?")
        phone.tap("Delete")
        waitForStandIn { (store["api.example/api/skills"] as JsonArray).map { Tables.text((it as JsonObject)["id"]) } == listOf("sk-2") }
        phone.waitGone("Draft a renewal email")
    }

    /** A row's menu is the first commit's: Clone saves a copy, which joins the list. */
    @Test
    fun aSkillClonedFromItsRowMenuJoinsTheList() {
        store["api.example/api/skills"] = JsonArray(listOf(row("id" to "sk-1", "name" to "Draft a renewal email")))
        open("/skills")
        phone.tap("Skill actions")
        phone.tap("Clone")
        phone.waitFor("Draft a renewal email (copy)")
        waitForStandIn { (store["api.example/api/skills"] as JsonArray).size == 2 }
    }

    /** A template's row adds it as the user's own skill (UseSkillAction) and opens it. */
    @Test
    fun aSkillTemplateIsAddedAndOpened() {
        store["api.example/api/skills"] = JsonArray(emptyList())
        store["api.example/api/skills/templates"] = JsonArray(listOf(row("id" to "tpl-1", "name" to "Weekly pipeline review", "instructions" to "Review the open deals")))
        open("/skills")
        phone.tap("Weekly pipeline review")
        waitForStandIn { (store["api.example/api/skills"] as JsonArray).size == 1 }
        phone.waitFor("Review the open deals")
    }

    /** A skill's run shows in its run history (the first commit's section) once Run now records it. */
    @Test
    fun aSkillsRunShowsInItsHistory() {
        store["api.example/api/skills"] = JsonArray(listOf(row("id" to "sk-9", "name" to "Draft a renewal email", "instructions" to "Write a short renewal note")))
        open("/skills/sk-9")
        phone.waitFor("Write a short renewal note")
        phone.waitFor("No runs yet. Tap Run now to start the first one.")
        phone.tap("Run now")
        waitForStandIn { (store["api.example/api/skills/sk-9/runs"] as? JsonArray)?.any { Tables.text((it as JsonObject)["status"]) == "opened" } == true }
        phone.back()
        phone.waitFor("Opened")
    }

    /** The icon sheet's colours and icons (the first commit's items) save the sequence's icon. */
    @Test
    fun aSequencesIconIsPickedFromItsSheet() {
        seedSequence()
        open("/sequences/$sequenceId")
        phone.waitFor("Webinar follow-up")
        // The icon sits left of the name field and shows no text.
        val name = rule.onNode(hasSetTextAction() and hasText("Webinar follow-up")).fetchSemanticsNode().boundsInWindow
        val icon = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInWindow.right <= name.left && it.boundsInWindow.center.y in name.top - 40f..name.bottom + 40f }
        rule.onNode(SemanticsMatcher("the sequence icon") { it.id == icon.id }).performClick()
        phone.waitFor("COLOUR")
        val iconsTop = rule.onNode(hasText("ICON")).fetchSemanticsNode().boundsInWindow.bottom
        // The icons: what can be tapped below the caption and shows no text (the tab bar's items do).
        val choices = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter {
            it.boundsInWindow.top > iconsTop && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        // The seventh icon: "rocket".
        rule.onNode(SemanticsMatcher("an icon") { it.id == choices[6].id }).performClick()
        waitForStandIn { Tables.text(tables.byId("sequences", sequenceId)!!["icon_key"]) == "rocket" }
        phone.waitGone("COLOUR")
    }

    /** A templated step's copy is the first commit's template section: A/B on adds variants A and B to its config. */
    @Test
    fun aSequenceStepsCopyTurnsOnABVariants() {
        seedSequence()
        open("/sequences/$sequenceId/edit")
        phone.waitFor("A/B Test")
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        phone.waitFor("Variant B")
        waitForStandIn {
            (tables.byId("sequence_steps", "1e000000-0000-4000-8000-0000000000b1")!!["config"] as? JsonObject)?.get("variants")
                ?.let { (it as JsonArray).map { v -> Tables.text((v as JsonObject)["key"]) } } == listOf("A", "B")
        }
    }
}
