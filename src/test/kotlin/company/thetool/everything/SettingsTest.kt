/*
 * Drives the settings tabs, the signature editor, tutorials and the password vault through their
 * Compose screens under Robolectric, with one scenario per test. Each test seeds what its screen
 * will read: rows in `tables`, JSON in `store` under a path key, or a body given to `put`. It then
 * opens a route and acts through `phone` and `rule`. Finally it waits until `tables`, `store` or
 * the request lines in `log` show the effect. The three getters reach through `servers.running` on
 * every read, and tests that sign a second member in sign out again before they end.
 */
package company.thetool.everything

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.load
import company.thetool.everything.standins.Tables
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Settings tabs, mail signatures, tutorials and the password vault. */
class SettingsTest : AppTest() {

    /**
     * User id the tests match against profile, enrichment, team member, device, tutorial and vault
     * rows, and against a member's `reports_to`.
     */
    private val sam = "0a1b2c3d-0000-4000-8000-000000000001"
    /**
     * Each getter is re-evaluated on every access rather than cached, so a test always reaches
     * whatever `servers.running` holds at the moment of the read.
     */
    private val tables get() = servers.running.tables
    private val store get() = servers.running.resources.store
    private val log get() = servers.running.resources.log

    /**
     * Prefixes the path with the store's fixed key prefix. A missing entry, or one that is not a
     * JsonArray, reads as an empty list, so polling on it can start before the screen has written
     * anything. Each element is cast to JsonObject, so a non-object element throws. For example,
     * two seeded signatures make `listAt("/api/mail/signatures")` return two objects.
     */
    private fun listAt(key: String) = (store["api.example$key"] as? JsonArray).orEmpty().map { it as JsonObject }

    /**
     * Polls until some web view in the activity's window has last loaded a URL containing `part`,
     * then returns that URL.
     */
    private fun loadedUrl(part: String): String {
        var url: String? = null
        // The loop ends only once `url` has been set, which is what makes the `!!` below hold when
        // the wait succeeds.
        phone.waitUntil {
            rule.runOnUiThread {
                // Views are read inside `runOnUiThread` because Android views belong to the main
                // thread. `mapNotNull` drops views that have loaded nothing, and `firstOrNull`
                // takes the first URL containing `part`.
                url = webViews(rule.activity.window.decorView).mapNotNull { shadowOf(it).lastLoadedUrl }.firstOrNull { part in it }
            }
            url != null
        }
        return url!!
    }

    @Test
    fun settingsAloneListsTheTabsAndOpensTheTeamTabWithItsMembers() {
        // The settings home lists its tabs. `Permissions` is expected here for the first member,
        // and it must be absent later for the second.
        open("/settings")
        phone.waitFor("Search settings...")
        phone.waitFor("Website tracking")
        phone.waitFor("Permissions")
        phone.tap("Team")
        phone.waitFor("Alex Kim")
        // Sam, signed in, is active; Alex, who has not signed in, is not.
        fun status(email: String) = phone.texts().let { it.getOrNull(it.indexOf(email) + 2) }
        // `status` reads the text two places after the email in `phone.texts()`. If the email is
        // not on screen, `indexOf` gives -1 and `getOrNull(1)` reads the second text instead of
        // failing, so the wait simply keeps polling.
        phone.waitUntil { status("sam@everything.example") == "Active" }
        assertEquals("Inactive", status("alex@everything.example"))
        // Alex, a member, is not offered the admin-only tabs.
        runBlocking { rule.activity.signOut() }
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        phone.open("/settings")
        phone.waitFor("Website tracking")
        // Checked only after `Website tracking` has appeared, so the tab list has rendered before
        // the absence of the two tabs is asserted.
        assertTrue(phone.texts().none { it == "Permissions" || it == "Billing" })
        phone.tap("Team")
        // `(you)` marks the signed-in member's own row in the team list.
        phone.waitFor("(you)")
        // Signed out as the app does (the test's own sign-out leaves the settings session), so later tests read Sam again.
        runBlocking { rule.activity.signOut() }
    }

    @Test
    fun everyTabOpensItsOwnScreen() {
        // Opened once so the app is signed in and on settings before the loop switches tabs by
        // route.
        open("/settings")
        // Each tab and a section only its own screen shows.
        listOf(
            "profile" to "Save profile", "security" to "Two-factor authentication", "tasks" to "Tasks from call notes",
            "workspace" to "Default currency", "permissions" to "New profile", "billing" to "Invoices",
            "apps" to "Installed", "calls" to "Dispositions", "enrichment" to "Which numbers to find", "forms" to "Email me new submissions",
        ).forEach { (tab, section) ->
            phone.open("/settings?tab=$tab")
            // The pairs are checked in list order. The first section that never appears fails the
            // test at that tab, and the tabs after it are not reached.
            phone.waitFor(section)
        }
    }

    /**
     * Matches an editable node whose text equals `text`. `onNode` requires exactly one such node,
     * so an action on the result fails if none or several fields hold that value.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun aNameSavedOnTheProfileTabIsThereOnReopeningAndInTheAccountMenu() {
        open("/settings")
        phone.tap("Profile")
        phone.waitFor("Save profile")
        // `performTextReplacement` swaps the field's whole value instead of appending to it.
        field("Sam Rivera").performTextReplacement("Sam Rivers")
        phone.tap("Save profile")
        // The saved name has to reach the profile row before the account menu is opened, or the
        // menu could still show the old name.
        waitForStandIn { Tables.text(tables.byId("profiles", sam)?.get("full_name")) == "Sam Rivers" }
        phone.tap("Account menu")
        // Requiring a popup ancestor limits the match to the open account menu, since the profile
        // field behind it holds the same name.
        phone.waitUntil { rule.onAllNodes(hasText("Sam Rivers") and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
        phone.back()
        phone.back()
        phone.tap("Profile")
        phone.waitFor("Save profile")
        // Exactly one editable field with the new name after reopening shows that the saved value
        // was loaded back into the form.
        phone.waitUntil { rule.onAllNodes(hasSetTextAction() and hasText("Sam Rivers")).fetchSemanticsNodes().size == 1 }
        // A headline typed before a photo is picked is still there to save.
        phone.type("Headline", "Head of renewals")
        // The picker must be launched by this tap before `pick` runs, because `pick` answers the
        // activity that was started for a result.
        phone.tap("Upload photo")
        pick("face.png", byteArrayOf(1, 2))
        phone.waitFor("Remove photo")
        phone.tap("Save profile")
        // The headline was typed before the picker round trip. Finding it in the profile row shows
        // the typed value survived the photo pick and was sent with the save.
        waitForStandIn { Tables.text(tables.byId("profiles", sam)?.get("headline")) == "Head of renewals" }
    }

    @Test
    fun theAccountMenuNamesTheWorkspaceAndItsNewNameOnceRenamed() {
        signIn()
        phone.tap("Account menu")
        phone.tap("Everything Demo")
        phone.waitFor("Save name")
        // The workspace name field is found by its current value and replaced in full.
        field("Everything Demo").performTextReplacement("Quay Sales")
        phone.tap("Save name")
        // Waiting for the confirmation to go ensures the menu reopened below is not the one opened
        // before the rename.
        phone.waitGone("Workspace updated")
        phone.tap("Account menu")
        // As with the profile name, the popup ancestor keeps the match inside the account menu.
        phone.waitUntil { rule.onAllNodes(hasText("Quay Sales") and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theProfileTabsSignatureListMakesOneDefaultAndDeletesOne() {
        // Two signatures on the same provider and account, with only `sig-1` as the default, so
        // `Make default` can move the default to `sig-2`.
        store["api.example/api/mail/signatures"] = JsonArray(listOf(
            row("id" to "sig-1", "name" to "Support desk", "isDefault" to true, "provider" to "gmail", "accountId" to "a1"),
            row("id" to "sig-2", "name" to "Sales team", "isDefault" to false, "provider" to "gmail", "accountId" to "a1"),
        ))
        open("/settings?tab=profile")
        phone.waitFor("Sales team")
        phone.tap("Make default")
        // `single` throws unless exactly one row is the default, so the wait checks both that
        // there is one default and that it is `sig-2`. `toString` on a string JSON value keeps its
        // quotes, hence the quoted id.
        phone.waitUntil { listAt("/api/mail/signatures").single { Tables.text(it["isDefault"]) == "true" }["id"].toString() == "\"sig-2\"" }
        // Before the dialog opens, the first clickable `Delete` is a list row's button.
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onFirst().performClick()
        phone.waitFor("Delete this signature?")
        // With the confirmation dialog open, the last clickable `Delete` is taken as the dialog's
        // confirm button.
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        phone.waitFor("Signature deleted")
        // One of the two seeded signatures is left.
        assertEquals(1, listAt("/api/mail/signatures").size)
    }

    @Test
    fun aSignatureListedOnTheProfileTabIsEditedFromIt() {
        // A single signature whose seeded name differs from the one typed later, so the list only
        // shows the typed name after a save.
        store["api.example/api/mail/signatures"] = JsonArray(listOf(
            row("id" to "sig-1", "name" to "Sales tema", "html" to "<p>Thanks</p>", "isDefault" to true, "provider" to "gmail"),
        ))
        open("/settings?tab=profile")
        phone.waitFor("Sales tema")
        phone.tap("Edit")
        phone.waitFor("Edit signature")
        phone.type("Name", "Sales team")
        phone.tap("Save")
        phone.waitFor("Sales team")
        // An exact one-element list shows the row was renamed in place rather than a second
        // signature being added.
        assertEquals(listOf("Sales team"), listAt("/api/mail/signatures").map { Tables.text(it["name"]) })
    }

    @Test
    fun aCurrencySavedOnTheWorkspaceTabIsThereOnReopening() {
        open("/settings?tab=workspace")
        // Tapping the current currency opens the choices, and tapping the next label picks one.
        phone.tap("USD · US Dollar")
        phone.tap("EUR · Euro")
        phone.tap("Save currency")
        // The workspace row with this id holds the saved currency code.
        waitForStandIn { Tables.text(tables.byId("workspaces", "0b000000-0000-4000-8000-000000000001")?.get("default_currency")) == "EUR" }
        // Opening the tab again reads the currency back from the saved workspace.
        phone.open("/settings?tab=workspace")
        phone.waitFor("EUR · Euro")
    }

    @Test
    fun aMeetingNotesTemplateTypedOverItsDefaultIsSaved() {
        open("/settings?tab=workspace")
        // The tall field's label below the screen's edge: `type` scrolls it into view, as a person does.
        phone.type("Template", "Summarise the call in three bullets.")
        phone.tap("Save template")
        // Equality with the typed sentence alone shows that nothing of the default template stayed
        // in the saved value.
        waitForStandIn { Tables.text(tables.byId("workspaces", "0b000000-0000-4000-8000-000000000001")?.get("meeting_notes_template")) == "Summarise the call in three bullets." }
    }

    /** Answers the picker the screen launched with [image] (a PNG of [bytes]), as a gallery app would. */
    private fun pick(image: String, bytes: ByteArray) {
        // A content URI under the same authority that the provider below registers, so the
        // resolver can answer for it.
        val uri = Uri.parse("content://picked.images/$image")
        // The provider answers only `getType`, with `image/png`. Queries return null, and inserts,
        // deletes and updates do nothing, which is all the picked image needs.
        ShadowContentResolver.registerProviderInternal("picked.images", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "image/png"
            override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        })
        // The result is delivered on the main thread, where the activity and its resolver live.
        rule.runOnUiThread {
            // Opening the URI through the activity's resolver yields these bytes. A byte-array
            // stream is read once, so the screen gets one read of the image.
            shadowOf(rule.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
            // Takes the pending start-for-result request. The screen must have launched its picker
            // before `pick` is called.
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            // Returns RESULT_OK with the picked URI to the request that was just taken, as a
            // gallery app answering that intent would.
            shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun aLogoPickedOnTheWorkspaceTabBecomesTheWorkspaceLogo() {
        open("/settings?tab=workspace")
        phone.tap("Upload logo")
        // Three bytes, so the stored object's size can be compared with what was picked.
        pick("logo.png", byteArrayOf(1, 2, 3))
        phone.waitFor("Workspace logo updated")
        phone.waitFor("Remove logo")
        // `logo_url` must be set by now, since the message above is shown only after the upload.
        val url = Tables.text(tables.byId("workspaces", "0b000000-0000-4000-8000-000000000001")?.get("logo_url"))!!
        // The part of the URL after `/object/public/` is the storage key. A size of 3 shows the
        // whole picked image was stored under the workspace's logo.
        assertEquals(3, servers.running.storage.objects[url.substringAfter("/object/public/")]?.bytes?.size)
    }

    @Test
    fun anEntitysPickedLogoIsSavedWithItsCard() {
        open("/settings?tab=workspace")
        phone.tap("Add entity")
        phone.waitFor("New entity")
        // The workspace's own logo button carries the same text, so the second argument chooses
        // the entity dialog's button among the matches.
        phone.tap("Upload logo", 2)
        pick("acme.png", byteArrayOf(4, 5))
        phone.type("Legal company name", "Quay Holdings")
        phone.tap("Save")
        // Saved, the card's header names it.
        phone.waitGone("New entity")
        // `singleOrNull` keeps the wait going until exactly one entity row exists and it has a
        // logo URL.
        waitForStandIn { Tables.text(tables.rows("workspace_entities").singleOrNull()?.get("logo_url")) != null }
        val url = Tables.text(tables.rows("workspace_entities").single()["logo_url"])!!
        // Two bytes picked, two bytes stored under the entity's logo key.
        assertEquals(2, servers.running.storage.objects[url.substringAfter("/object/public/")]?.bytes?.size)
    }

    @Test
    fun anEntityMadeDefaultLeavesWhatIsTypedInAnotherCard() {
        val ws = "0b000000-0000-4000-8000-000000000001"
        // Two entities in sort order, with the first as the default, so `Make default` is offered
        // on the second card.
        tables.rows("workspace_entities") += row("id" to "e1000000-0000-4000-8000-000000000001", "workspace_id" to ws, "name" to "Quay Holdings", "is_default" to true, "sort_order" to 0)
        tables.rows("workspace_entities") += row("id" to "e1000000-0000-4000-8000-000000000002", "workspace_id" to ws, "name" to "Harbour Works", "is_default" to false, "sort_order" to 1)
        open("/settings?tab=workspace")
        // The first card's name is edited and left unsaved while the default moves to the other
        // card.
        phone.type("Quay Holdings", "Quay Holdings Group")
        phone.tap("Make default")
        // The second entity's row turns default in the table.
        waitForStandIn { tables.byId("workspace_entities", "e1000000-0000-4000-8000-000000000002")?.get("is_default") == JsonPrimitive(true) }
        // After the reload, `Default` is the text right after the second entity's name.
        phone.waitUntil { phone.texts().let { it[it.indexOf("Harbour Works") + 1] == "Default" } }
        // The text typed into the first card is still on screen after the cards re-rendered for
        // the new default.
        assertTrue("Quay Holdings Group" in phone.texts())
    }

    @Test
    fun aWebhookAddedToAnInstalledAppIsListedWithItsChannel() {
        // Two installed apps with no webhooks, so each one's details can be opened and compared.
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-1","name":"Deploy bot","webhooks":[]},{"installId":"inst-2","name":"Alert bot","webhooks":[]}],"firstParty":[]}""")
        open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.tap("Add webhook")
        phone.tap("Select")
        phone.tap("#general")
        phone.tap("Create webhook")
        // The new webhook's line in the app's list, shown before any use.
        phone.waitFor("Detect automatically · Not used yet")
        val app = (store["api.example/api/messaging/apps"] as JsonObject)["apps"].toString()
        // The failure message is the app JSON itself, so a failing run prints what was stored.
        // Both the chosen channel's id and the hook URL prefix must be in it.
        assertTrue(app, "\"channelId\":\"1a000000-0000-4000-8000-000000000001\"" in app && "https://api.example/api/hooks/" in app)
        // Its signing secret, shown once, stays with it: another app opened doesn't show it.
        phone.waitFor("•".repeat(24))
        phone.tap("Alert bot")
        phone.waitFor("Remove Alert bot")
        // The masked secret is gone once the other app is open.
        phone.waitGone("•".repeat(24))
    }

    @Test
    fun aCallerIdHealthSettingAndACarrierLabelSetOnTheCallsTabAreKept() {
        // The health settings start with rotation off, and the one number has no carrier label.
        put("/api/calling/caller-id-health", """{"settings":{"auto_rotate_flagged":false},"numbers":[{"id":"pn-1","phone_number":"+15550100"}]}""")
        open("/settings?tab=calls")
        phone.tap("Auto rotate flagged")
        // Comparing the whole `settings` object shows rotation is on and no other key was written.
        waitForStandIn { (store["api.example/api/calling/caller-id-health"] as JsonObject)["settings"].toString() == """{"auto_rotate_flagged":true}""" }
        phone.waitFor("No carrier label")
        phone.tap("Record a test call")
        // The carrier's label field is found by its placeholder and replaced.
        phone.type("Spam likely", "Scam likely")
        phone.tap("Save label")
        // The label dialog closes once the save has gone through.
        phone.waitGone("Save label")
        // Switching tabs and back makes the calls tab load again, so the label is read back rather
        // than kept from the dialog.
        phone.open("/settings?tab=workspace")
        phone.open("/settings?tab=calls")
        phone.waitFor("Verizon: Scam likely")
    }

    @Test
    fun aBusinessRegistrationIsSubmittedAtItsAnchorAndItsStatusShowsOnReopening() {
        // The anchor parameter opens the workspace tab at the business registration section.
        open("/settings?tab=workspace&anchor=business-registration")
        phone.tap("Register business")
        // The form fields are found by their placeholder texts.
        phone.type("Acme Inc.", "Everything Demo LLC")
        phone.tap("Select")
        phone.tap("LLC")
        phone.type("jordan@acme.com", "sam@everything.example")
        phone.tap("Review")
        phone.waitFor("Business information")
        phone.tap("Submit registration")
        // The submitted legal name is written into the registration status entry.
        waitForStandIn { "Everything Demo LLC" in store["api.example/api/twilio/a2p/status"].toString() }
        // The caller ID health's business is the registered one, and its link opens the registration again.
        phone.open("/settings?tab=calls")
        // The calls tab shows the pending status from the same registration.
        phone.waitFor("Status: pending")
        phone.tap("Business registration")
        phone.waitFor("Brand: Pending")
        phone.waitFor("Everything Demo LLC")
    }

    @Test
    fun anAppsEventSubscriptionIsAddedWithItsSecretShownOnce() {
        // One installed app with no webhooks or subscriptions.
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-1","name":"Deploy bot","webhooks":[]}],"firstParty":[]}""")
        open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.tap("Add subscription")
        phone.type("https://your-app.example.com/events", "https://hooks.acme.test/events")
        // Tapping an event type selects it for the subscription.
        phone.tap("message.created")
        phone.tap("Subscribe")
        // The new subscription is listed as its URL and event.
        phone.waitFor("https://hooks.acme.test/events · message.created")
        phone.waitFor("Verify our requests with this secret")
        val app = (store["api.example/api/messaging/apps"] as JsonObject)["apps"].toString()
        // Only the selected event is stored in the app's event types.
        assertTrue(app, "\"eventTypes\":[\"message.created\"]" in app)
        phone.tap("Dismiss")
        // Dismissing hides the secret, and it is not shown again.
        phone.waitGone("Verify our requests with this secret")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    fun aDescribedFirstPartyAppConnectedFromTheCatalogIsInstalledAndOpened() {
        // One installed app and two apps in the catalog. Only the first catalog entry has a
        // description.
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-9","name":"Deploy bot","webhooks":[]}],"firstParty":[{"slug":"standup","name":"Standup bot",
            "description":"Asks each member for their standup every morning and posts the answers"},{"slug":"polls","name":"Polls"}]}""")
        open("/settings?tab=apps")
        // There is one `Connect`, on the catalog's described app.
        phone.tap("Connect")
        phone.waitFor("Remove Standup bot")
        val apps = (store["api.example/api/messaging/apps"] as JsonObject)["apps"] as JsonArray
        // The seeded list held one app, so the last entry is the new install, and its slug is
        // checked.
        assertEquals("standup", Tables.text((apps.last() as JsonObject)["slug"]))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    fun appsByUsCardsReadTheirNamesAndDescriptionsInWholeWordsOnThePhone() {
        put("/api/messaging/apps", """{"apps":[],"firstParty":[{"slug":"standup","name":"Standup bot",
            "description":"Asks each member for their standup every morning and posts the answers"},{"slug":"polls","name":"Polls"}]}""")
        open("/settings?tab=apps")
        // The semantics action hands the node's text layout to the callback, which collects it.
        // The unmerged tree reaches the text node itself, and `single` demands exactly one layout.
        fun layout(text: String) = mutableListOf<TextLayoutResult>().also { r ->
            rule.onNode(hasText(text), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(r) }
        }.single()
        phone.waitFor("Standup bot")
        // Short names fit on one line at the phone's width with native text measurement.
        assertEquals(1, layout("Standup bot").lineCount)
        assertEquals(1, layout("Polls").lineCount)
        val about = layout("Asks each member for their standup every morning and posts the answers")
        // `getLineEnd(0)` is exclusive, so the character just before it ends the first line. A
        // space there means the description wrapped between words, not inside one.
        assertEquals(' ', about.layoutInput.text[about.getLineEnd(0) - 1])
    }

    @Test
    fun aRemovedAppLeavesTheList() {
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-1","name":"Deploy bot","webhooks":[]}],"firstParty":[]}""")
        open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.tap("Remove Deploy bot")
        phone.waitGone("Deploy bot")
        // The apps entry is an empty JSON array, not a missing key.
        assertEquals(JsonArray(emptyList()), (store["api.example/api/messaging/apps"] as JsonObject)["apps"])
    }

    @Test
    fun anAppsCommandIsAddedAndListed() {
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-1","name":"Deploy bot","webhooks":[]}],"firstParty":[]}""")
        open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.tap("New command")
        // Fields are found by their placeholders and filled in turn.
        phone.type("/deploy", "/ship")
        phone.type("https://your-app.example.com/commands", "https://hooks.acme.test/ship")
        phone.type("What it does", "Ships main")
        phone.tap("Add command")
        // The new command is listed as its name and description.
        phone.waitFor("/ship · Ships main")
        val app = (store["api.example/api/messaging/apps"] as JsonObject)["apps"].toString()
        // The request URL typed for the command is stored with the app.
        assertTrue(app, "\"requestUrl\":\"https://hooks.acme.test/ship\"" in app)
    }

    @Test
    fun anAppsApiTokenIsCreatedListedAndRevoked() {
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-1","name":"Deploy bot","webhooks":[]}],"firstParty":[]}""")
        open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.tap("Create token")
        phone.waitFor("chat:write, chat:read, reactions:write, channels:read")
        // A lambda, so each call re-reads the store. The casts throw if the tokens entry is
        // missing or not shaped as expected.
        val kept = { ((store["api.example/api/messaging/apps/inst-1/tokens"] as JsonObject)["tokens"] as JsonArray) }
        // Creating a token stores exactly one.
        assertEquals(1, kept().size)
        phone.tap("Delete token")
        // Deleting it empties the list.
        waitForStandIn { kept().isEmpty() }
    }

    @Test
    fun anAppsCopiedTokenShowsCopiedForAMoment() {
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-1","name":"Deploy bot","webhooks":[]}],"firstParty":[]}""")
        open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.tap("Create token")
        // A token must exist, so it is created first, then copied.
        phone.tap("Copy")
        // `Copied` appears after the tap and then goes away on its own.
        phone.waitFor("Copied")
        phone.waitGone("Copied")
    }

    @Test
    fun anAppsBotNameAndInteractivityUrlAreSavedAndShownOnReopening() {
        put("/api/messaging/apps", """{"apps":[{"installId":"inst-1","name":"Deploy bot","webhooks":[]}],"firstParty":[]}""")
        open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.type("Bot name", "Shipper")
        phone.type("Interactivity URL", "https://hooks.acme.test/interact")
        // One `Save` saves both the bot name and the interactivity URL.
        phone.tap("Save")
        phone.waitFor("Saved")
        val app = (store["api.example/api/messaging/apps"] as JsonObject)["apps"].toString()
        // Both typed values are in the stored app.
        assertTrue(app, "\"botName\":\"Shipper\"" in app && "\"interactivityUrl\":\"https://hooks.acme.test/interact\"" in app)
        // Switching tabs and back reloads the apps, so the values below come from the store.
        phone.open("/settings?tab=workspace")
        phone.open("/settings?tab=apps")
        phone.tap("Deploy bot")
        phone.waitFor("Shipper")
        phone.waitFor("https://hooks.acme.test/interact")
    }

    @Test
    fun aSendingLimitSavedOnTheWorkspaceTabIsStored() {
        open("/settings?tab=workspace")
        // The daily limit field, empty and showing its placeholder, takes a number.
        phone.type("No limit", "250")
        // Scrolled so that the button stands clear of the tab bar.
        rule.onNode(hasText("Out of office")).performScrollTo()
        phone.tap("Save limits")
        waitForStandIn {
            // The exact JSON shows that only the daily email limit was saved, as a number.
            tables.byId("workspaces", "0b000000-0000-4000-8000-000000000001")?.get("send_settings").toString() == """{"daily_email_limit":250}"""
        }
    }

    @Test
    fun theUnsubscribeFootersOwnWordsAreSavedOnTheWorkspace() {
        open("/settings?tab=workspace")
        // Brings the footer section on screen before its switch is tapped.
        rule.onNode(hasText("Unsubscribe footer")).performScrollTo()
        phone.tap("Add an unsubscribe link")
        // The footer text field is found by its current default wording and replaced.
        phone.type("Don't want these emails? [Unsubscribe]", "Reply STOP to opt out [Unsubscribe]")
        phone.tap("Save footer")
        waitForStandIn {
            tables.byId("workspaces", "0b000000-0000-4000-8000-000000000001")?.get("unsubscribe_settings").toString() ==
                """{"enabled":true,"text":"Reply STOP to opt out [Unsubscribe]"}"""
        }
    }

    @Test
    fun aPermissionProfileGivenToAMemberIsThereOnReopening() {
        open("/settings?tab=permissions")
        phone.waitFor("Alex Kim")
        // The member's current profile shows as a picker, and tapping it opens the choices.
        phone.tap("Default (Member)")
        // The option is taken from the popup, since the profile list on the page has a row with
        // the same name.
        rule.onNode(hasText("Sales rep") and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
        waitForStandIn {
            // The membership row with this id now points at the chosen profile.
            Tables.text(tables.byId("workspace_members", "15000000-0000-4000-8000-000000000002")?.get("permission_profile_id")) ==
                "1f000000-0000-4000-8000-000000000002"
        }
        phone.open("/settings?tab=permissions")
        phone.waitFor("Alex Kim")
        // The profile list's row and Alex's pick.
        phone.waitUntil { phone.texts().count { it == "Sales rep" } == 2 }
    }

    @Test
    fun aNewProfileIsMadeOnlyFromTheNameTypedInItsDialog() {
        open("/settings?tab=permissions")
        phone.tap("New profile")
        // A name typed and then cancelled must not create a profile.
        phone.type("Profile name", "Renewals desk")
        phone.tap("Cancel")
        // Opened again, its field is empty: Create makes nothing until a name is typed.
        phone.tap("New profile")
        // `Create` with the field empty must create nothing.
        phone.tap("Create")
        phone.type("Profile name", "Closers")
        phone.tap("Create")
        phone.waitFor("Created “Closers”")
        // The exact list shows the one new profile was added after the two already there, and
        // neither the cancelled name nor an empty one was added.
        assertEquals(listOf("Member", "Sales rep", "Closers"), tables.rows("permission_profiles").map { Tables.text(it["name"]) })
    }

    @Test
    fun aMembersOverrideIsSavedForThatMember() {
        open("/settings?tab=permissions")
        // Each member's override count opens their override sheet.
        phone.tap("0 overrides")
        phone.waitFor("Alex Kim's overrides")
        // Scrolling to `Done` brings the sheet's last resource row on screen.
        rule.onNode(hasText("Done")).performScrollTo()
        // The last resource's pick, next to the button.
        rule.onAllNodes(hasText("Inherit")).onLast().performClick()
        // The scope is chosen inside the popup, away from any other `None` on screen.
        rule.onNode(hasText("None") and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
        waitForStandIn {
            tables.rows("permission_overrides").any {
                // The override row ties the member's user id to the resource and scope picked.
                Tables.text(it["user_id"]) == "0a1b2c3d-0000-4000-8000-000000000002" && Tables.text(it["resource"]) == "bank_settings" && Tables.text(it["scope"]) == "none"
            }
        }
        // The member's override count rises from zero to one.
        phone.waitFor("1 override")
    }

    @Test
    fun aDispositionAddedOnTheCallsTabIsThereOnReopening() {
        open("/settings?tab=calls")
        // The seeded dispositions have loaded.
        phone.waitFor("Left voicemail")
        // Scrolled so that the button stands clear of the page bar.
        rule.onNode(hasText("Add purpose")).performScrollTo()
        phone.tap("Add disposition")
        phone.type("Disposition name", "Gatekeeper")
        phone.tap("Add")
        // The new disposition is in the stored list.
        phone.waitUntil { "Gatekeeper" in store["api.example/api/calling/dispositions"].toString() }
        phone.open("/settings?tab=calls")
        phone.waitFor("Left voicemail")
        // After reopening, the new disposition is shown again from the store.
        phone.waitUntil { rule.onAllNodes(hasText("Gatekeeper")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aDispositionRenamedAndLeftAtOnceIsKept() {
        open("/settings?tab=calls")
        // The name is typed over and the page is left straight away, without pressing save.
        phone.type("Left voicemail", "Left a voicemail")
        phone.back()
        // Leaving the page sends the pending rename.
        phone.waitUntil { "Left a voicemail" in store["api.example/api/calling/dispositions"].toString() }
        // Typed over and removed at once: the row goes, and its save on leaving sends nothing.
        phone.open("/settings?tab=calls")
        phone.type("Left a voicemail", "Voicemail")
        phone.tap("Remove Left a voicemail")
        phone.waitUntil { "Left a voicemail" !in store["api.example/api/calling/dispositions"].toString() }
        // Gives any late request time to show up in `log` before its absence is asserted.
        phone.sleep(1.0)
        // No PATCH carried the name typed into the removed row.
        assertTrue(log.none { it.startsWith("PATCH https://api.example/api/calling/dispositions") && "\"Voicemail\"" in it })
        // Typed in a row, then a row above it removed: the name stays on its own row and is saved on leaving.
        put("/api/calling/dispositions", """{"dispositions":[{"id":"c","name":"Connected"},{"id":"v","name":"Left voicemail"},{"id":"g","name":"Gatekeeper"}]}""")
        put("/api/calling/purposes", """{"purposes":[{"id":"d","name":"Discovery"},{"id":"r","name":"Renewal"},{"id":"u","name":"Upsell"}]}""")
        phone.open("/settings?tab=calls")
        phone.type("Left voicemail", "Voicemail left")
        // Removing the row above shifts the edited row up. The typed name must stay on its own
        // row, which is `v`.
        phone.tap("Remove Connected")
        phone.type("Renewal", "Renewal call")
        phone.tap("Remove Discovery")
        phone.back()
        // The saved disposition carries the typed name, and so does the purpose.
        phone.waitUntil { "Voicemail left" in store["api.example/api/calling/dispositions"].toString() }
        phone.waitUntil { "Renewal call" in store["api.example/api/calling/purposes"].toString() }
    }

    @Test
    fun aPreRecordedMessageIsUploadedRenamedMadeActiveAndDeleted() {
        // A 512-byte temp file whose bytes count up and wrap. `createTempFile` adds random
        // characters to the prefix, so its name is only known at run time.
        val audio = java.io.File.createTempFile("greeting", ".m4a").apply { writeBytes(ByteArray(512) { it.toByte() }); deleteOnExit() }
        // Re-reads the stored recordings on each call, casting each one to JsonObject.
        fun recordings() = ((store["api.example/api/call-recordings"] as JsonObject)["recordings"] as JsonArray).map { it as JsonObject }
        open("/settings?tab=calls&anchor=pre-recorded-messages")
        // The name typed here is used for the next upload only.
        phone.type("Name the next one (optional)", "Busy line")
        phone.tap("Upload voicemail drop")
        phone.pick(audio)
        phone.waitFor("Busy line")
        phone.tap("Upload voicemail drop")
        // The second upload has no typed name, so it is listed by the file's name without its
        // extension, which the labels below use.
        phone.pick(audio)
        phone.tap("Make ${audio.nameWithoutExtension} active")
        // Exactly one recording is active, and it is the one named after the file.
        waitForStandIn { recordings().single { Tables.text(it["active"]) == "true" }["name"].toString().contains(audio.nameWithoutExtension) }
        phone.tap("Rename ${audio.nameWithoutExtension}")
        // The rename field holds the file-based name and is replaced.
        phone.type(audio.nameWithoutExtension, "Follow-up drop")
        phone.tap("Save")
        phone.waitFor("Follow-up drop")
        phone.tap("Delete Busy line")
        phone.waitGone("Busy line")
        // After the first upload is deleted, only the renamed one is left.
        assertEquals(listOf("Follow-up drop"), recordings().map { Tables.text(it["name"]) })
    }

    @Test
    fun aPreRecordedMessagePlaysAndStops() {
        var source: DataSource? = null
        // Robolectric's media player needs media info for each source. This provider records the
        // source it was given and reports a 60-second duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { source = it; ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val url = "https://auth-backend.example/storage/v1/object/public/call-recordings/r1"
        // One active voicemail recording with a playback URL.
        put("/api/call-recordings", """{"recordings":[{"id":"r1","kind":"voicemail","name":"Busy line","active":true,"url":"$url"}]}""")
        open("/settings?tab=calls&anchor=pre-recorded-messages")
        phone.tap("Play Busy line")
        // The row's button turns to `Stop` while the recording plays.
        phone.waitFor("Stop Busy line")
        // The player was given the recording's URL as its source.
        assertEquals(DataSource.toDataSource(url), source)
        phone.tap("Stop Busy line")
        phone.waitFor("Play Busy line")
    }

    @Test
    fun anEnrichmentLimitIsKeptAndUsageCountsEachMembersLookups() {
        // The three rows go in under the tables' lock. Each id adds the kind to the current row
        // count, giving ids such as `enrich0`, `enrich1` and `verify2` on an empty table.
        synchronized(tables) {
            listOf("enrich", "enrich", "verify").forEach { kind ->
                tables.rows("enrichment_usage") += row("id" to kind + tables.rows("enrichment_usage").size, "user_id" to sam,
                    "workspace_id" to "0b000000-0000-4000-8000-000000000001", "kind" to kind, "created_at" to java.time.Instant.now())
            }
        }
        open("/settings?tab=enrichment&anchor=usage")
        // Two enrich rows and one verify row for `sam` give these counts.
        phone.waitFor("Enriched 2")
        phone.waitFor("Verified 1")
        phone.type("∞", "25") // Alex Kim's weekly limit (the first row)
        phone.tap("Member") // sorted the other way round, the typed limit stays on Alex's row
        phone.step("enter 25")
        // The limit row for the second member's user id holds 25.
        waitForStandIn { tables.rows("enrichment_limits").any { Tables.text(it["user_id"]) == "0a1b2c3d-0000-4000-8000-000000000002" && Tables.text(it["weekly_limit"]) == "25" } }
        phone.open("/settings?tab=workspace")
        // Reopened at its limits anchor, the tab shows the saved limit.
        phone.open("/settings?tab=enrichment&anchor=limits")
        phone.waitFor("25")
    }

    @Test
    fun theCallsTabShowsTheNumberCalledFromAndKeepsAutomaticLocalNumbers() {
        open("/settings?tab=calls")
        // The calls tab shows the number calls are made from.
        phone.waitFor("+14155550100")
        phone.tap("Buy local numbers automatically")
        // The switch sets automatic local number buying in the phone settings.
        phone.waitUntil { Tables.text((store["api.example/api/profile/phone-settings"] as JsonObject)["localPresenceAutoPurchase"]) == "true" }
    }

    @Test
    fun aFormDefaultTurnedOnIsThereOnReopening() {
        open("/settings?tab=forms")
        phone.tap("Email me new submissions")
        // Turning the switch on shows the recipient field.
        phone.waitFor("Add an email and press Enter")
        // The forms defaults now have `notify_email` set to true.
        phone.waitUntil { "\"notify_email\":true" in store["api.example/api/forms/defaults"].toString() }
        phone.open("/settings?tab=forms")
        phone.waitFor("Add an email and press Enter")
        // After reopening, the switch reads on from the saved defaults.
        rule.onNode(isToggleable() and hasContentDescription("Email me new submissions")).assertIsOn()
    }

    @Test
    fun anAutomaticTaskSwitchTurnedOffOnTheTasksTabIsOffOnReopening() {
        open("/settings?tab=tasks")
        phone.tap("Tasks from call notes")
        // The profile row's flag is now false.
        waitForStandIn { Tables.text(tables.byId("profiles", sam)?.get("tasks_from_calls")) == "false" }
        phone.open("/settings?tab=tasks")
        phone.waitFor("Tasks from call notes")
        // `assertIsOff` throws while the switch is still on, so `runCatching` turns that into a
        // false result and the wait keeps polling.
        phone.waitUntil { runCatching { rule.onNode(isToggleable() and hasContentDescription("Tasks from call notes")).assertIsOff() }.isSuccess }
    }

    @Test
    fun automaticEnrichmentTurnedOnIsKept() {
        open("/settings?tab=enrichment")
        phone.tap("Enrich numbers automatically")
        // The enrichment settings now have automatic phone enrichment set to true.
        phone.waitUntil { Tables.text((store["api.example/api/enrichment/settings"] as JsonObject)["autoEnrichPhone"]) == "true" }
    }

    @Test
    fun billingShowsTheWorkspaceUnpaid() {
        open("/settings?tab=billing")
        // With no payment on file, billing reads inactive and lists no invoices.
        phone.waitFor("Inactive")
        phone.waitFor("No invoices yet.")
    }

    @Test
    fun aBadInviteAddressIsRefusedAndAGoodOneAddedWithEnterIsInvitedAndListed() {
        open("/settings?tab=team")
        phone.tap("+ User")
        phone.waitFor("Invite people")
        // The last text field on screen is the sheet's address field. `bob@` has no domain.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("bob@")
        phone.tap("Send invitation")
        phone.waitFor("is not a valid email")
        // A refused address sends no invite request.
        assertTrue(log.none { it.startsWith("POST https://api.example/api/workspace/invite") })
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("dana@everything.example")
        // Enter adds the address as a chip, as the sheet's hint says.
        phone.press("Email addresses", "Enter")
        // Enter turns the typed address into a chip that can be removed.
        phone.waitFor("Remove dana@everything.example")
        phone.tap("Send invitation")
        phone.waitFor("1 invitation sent")
        phone.waitFor("dana@everything.example")
        // The one invited address is stored as a single invitation row.
        assertEquals(listOf("dana@everything.example"), tables.rows("workspace_invitations").map { Tables.text(it["email"]) })
        // Asked again, the address is already invited and no second row is made.
        phone.tap("+ User")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("dana@everything.example")
        phone.tap("Send invitation")
        // Inviting the same address again is reported as already invited.
        phone.waitFor("1 already invited")
        // The row count is still one.
        assertEquals(1, tables.rows("workspace_invitations").size)
    }

    @Test
    fun aJoinRequestApprovedMakesTheRequesterAMember() {
        val dana = "0a1b2c3d-0000-4000-8000-000000000009"
        // A profile and a pending join request for a user who is not yet a member.
        tables.rows("profiles") += row("id" to dana, "full_name" to "Dana Lee", "email" to "dana@everything.example")
        tables.rows("workspace_join_requests") += row("id" to "1a000000-0000-4000-8000-000000000001", "workspace_id" to "0b000000-0000-4000-8000-000000000001",
            "user_id" to dana, "full_name" to "Dana Lee", "email" to "dana@everything.example", "status" to "pending")
        open("/settings?tab=team&anchor=join-requests")
        // The count in the heading comes from the one pending request.
        phone.waitFor("Join requests (1)")
        phone.tap("Approve")
        phone.waitFor("Join request approved")
        // Approving adds a membership row for the requester.
        waitForStandIn { tables.rows("workspace_members").any { Tables.text(it["user_id"]) == dana } }
        // With no pending requests left, the section heading goes.
        phone.waitUntil { phone.texts().none { it.startsWith("Join requests") } }
        phone.waitFor("Dana Lee")
    }

    @Test
    fun aTeamMadeWithTwoMembersShowsThemEachMembersSheetNamesItAndAnEditedTeamKeepsItsMembers() {
        open("/settings?tab=team&anchor=teams")
        phone.tap("+ Team")
        // The team name field holds its placeholder and is replaced.
        phone.type("Sales East", "Renewals")
        phone.tap("Sam Rivera")
        phone.tap("Alex Kim")
        phone.tap("Create")
        // Both members were picked, so the new team lists two.
        phone.waitFor("2 members")
        phone.tap("Alex Kim")
        phone.waitFor("Close sheet")
        val texts = phone.texts()
        // In the member's sheet, the text right after the last `Teams` label is the team's name.
        assertEquals("Renewals", texts[texts.lastIndexOf("Teams") + 1])
        phone.back()
        phone.tap("2 members")
        phone.tap("Alex Kim")
        // `Alex Kim` was ticked at creation, so tapping it again in the editor unticks that member
        // before saving.
        phone.tap("Save")
        phone.waitFor("1 member")
        // Only `sam` is left in the team's members.
        assertEquals(listOf(sam), tables.rows("team_members").map { Tables.text(it["user_id"]) })
    }

    @Test
    fun aDeletedTeamGoesWithItsMembersAndLeavesTheOtherTeam() {
        val ws = "0b000000-0000-4000-8000-000000000001"
        // Two teams. The first has both members, and the second has none.
        tables.rows("teams") += row("id" to "7e000000-0000-4000-8000-000000000001", "workspace_id" to ws, "name" to "Closers Q4")
        tables.rows("teams") += row("id" to "7e000000-0000-4000-8000-000000000002", "workspace_id" to ws, "name" to "Renewals")
        listOf(sam, "0a1b2c3d-0000-4000-8000-000000000002").forEach { tables.rows("team_members") += row("team_id" to "7e000000-0000-4000-8000-000000000001", "user_id" to it) }
        open("/settings?tab=team&anchor=teams")
        // A left swipe on the first team's member count shows its row actions.
        phone.swipe("2 members", "left")
        phone.tap("Delete")
        phone.tap("Confirm")
        phone.waitFor("Team deleted")
        // Only the other team is left.
        assertEquals(listOf("Renewals"), tables.rows("teams").map { Tables.text(it["name"]) })
        // Deleting the team also removed its two member rows.
        assertTrue(tables.rows("team_members").isEmpty())
    }

    @Test
    fun aMemberRemovedFromTheWorkspaceIsOffTheirTeam() {
        // A team holding both members, so removing one from the workspace should drop that member
        // from it.
        tables.rows("teams") += row("id" to "7e000000-0000-4000-8000-000000000003", "workspace_id" to "0b000000-0000-4000-8000-000000000001", "name" to "Harbour desk")
        listOf(sam, "0a1b2c3d-0000-4000-8000-000000000002").forEach { tables.rows("team_members") += row("team_id" to "7e000000-0000-4000-8000-000000000003", "user_id" to it) }
        open("/settings?tab=team")
        phone.tap("Alex Kim")
        phone.tap("Remove")
        // The first `Remove` asks and the second confirms.
        phone.tap("Remove")
        phone.waitFor("Member removed")
        phone.open("/settings?tab=team&anchor=teams")
        // The team now counts one member.
        phone.waitFor("1 member")
    }

    @Test
    fun aRoleChangeShowsOnTheTeamTab() {
        open("/settings?tab=team")
        phone.tap("Alex Kim")
        phone.tap("Make admin")
        // The membership row's role is now admin.
        waitForStandIn { Tables.text(tables.byId("workspace_members", "15000000-0000-4000-8000-000000000002")?.get("role")) == "admin" }
        phone.waitFor("Role updated")
        // Reloaded, the sheet offers the way back.
        phone.waitFor("Make member")
    }

    @Test
    fun aMembersManagerPickedInTheirSheetIsThereOnReopening() {
        open("/settings?tab=team")
        phone.tap("Alex Kim")
        phone.tap("No manager")
        // The manager is chosen inside the popup, since the member list behind it shows the same
        // name.
        rule.onNode(hasText("Sam Rivera") and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
        // The second member now reports to `sam`.
        waitForStandIn { Tables.text(tables.byId("workspace_members", "15000000-0000-4000-8000-000000000002")?.get("reports_to")) == sam }
        phone.back()
        phone.open("/settings?tab=workspace")
        // Switching tabs and back reloads the team, so the sheet reads the saved manager.
        phone.open("/settings?tab=team")
        phone.tap("Alex Kim")
        phone.waitFor("Make admin")
        // The texts are taken once, so the indices below refer to the same snapshot.
        val texts = phone.texts()
        // Sam's avatar and name, not "No manager".
        assertEquals(listOf("SR", "Sam Rivera"), texts.subList(texts.lastIndexOf("Manager") + 1, texts.lastIndexOf("Manager") + 3))
    }

    @Test
    fun anUnknownTabFallsBackToTheSettingsHome() {
        // Both the trailing slash and the unknown tab still lead to the settings home.
        open("/settings/?tab=no-such-tab")
        phone.waitFor("Search settings...")
        phone.waitFor("Custom domains")
    }

    @Test
    fun aNotificationDeliveryTurnedOffStaysOffOnReopening() {
        open("/settings?tab=notifications")
        phone.waitFor("New message")
        // Counts the nodes whose description says the popup is off.
        fun offs() = rule.onAllNodes(hasContentDescription("Popup off")).fetchSemanticsNodes().size
        val before = offs()
        // The first `Popup on` found is switched off.
        phone.tap("Popup on")
        phone.waitUntil {
            // The saved preference turns the toast off for received messages.
            log.any { it.startsWith("PUT https://api.example/api/notifications/preferences") && "\"message.received\"" in it && "\"toast\":false" in it }
        }
        phone.waitUntil { offs() > before }
        // The count after saving is kept and compared after reopening.
        val after = offs()
        phone.open("/settings?tab=notifications")
        phone.waitFor("New message")
        // The failure message reports the count it found against the one it expected.
        phone.waitUntil(failure = { "${offs()} off, $after expected" }) { offs() == after }
        // They are Sam's own: Alex, signed in next on the phone, has the defaults.
        phone.tap("Account menu")
        phone.tap("Sign out")
        phone.waitFor("Sign in")
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        phone.open("/settings?tab=notifications")
        phone.waitFor("New message")
        // The second member sees the count from before the change, so the change belongs to the
        // member who made it.
        phone.waitUntil(failure = { "${offs()} off, $before expected" }) { offs() == before }
        // Signed out as the app does, so Alex's settings session goes with him (the tests' own sign-out keeps it).
        phone.tap("Account menu")
        phone.tap("Sign out")
        phone.waitFor("Sign in")
    }

    @Test
    fun theSupportTabKeepsASwitchAndAPickedMailbox() {
        // One connected mailbox, listed both among the accounts and as the member's own.
        put("/api/gmail/status", """{"connected":true,"accounts":[{"id":"mb-1","email":"sam@everything.example"}],"ownAccounts":[{"id":"mb-1","email":"sam@everything.example"}]}""")
        open("/settings?tab=support")
        phone.tap("Create tickets from support email")
        phone.tap("Pick a mailbox")
        // The mailbox is picked from the list by provider and address.
        phone.tap("gmail sam@everything.example")
        phone.waitFor("· Gmail")
        // The support settings row now carries the auto-create setting.
        waitForStandIn { "auto_create_from_email" in tables.rows("support_settings").toString() }
        phone.open("/settings?tab=support")
        phone.waitFor("· Gmail")
        // After reopening, the switch reads on and the picked mailbox is shown.
        rule.onNode(isToggleable() and hasContentDescription("Create tickets from support email")).assertIsOn()
    }

    @Test
    fun aCategorysSlaTypedAndLeftAtOnceIsKept() {
        open("/settings?tab=support")
        // The field showing `24` is the Billing category's SLA.
        phone.type("24", "48")
        phone.back()
        // Leaving straight after typing still saves the SLA on the Billing row.
        waitForStandIn { tables.rows("ticket_categories").any { Tables.text(it["name"]) == "Billing" && Tables.text(it["sla_hours"]) == "48" } }
        // Outage is added with Bug's SLA; a name typed in Bug, with Billing above removed, stays on Bug's row and is saved on leaving.
        phone.open("/settings?tab=support")
        phone.tap("Add category")
        phone.type("Category name", "Outage")
        // The new category gets its own SLA of 8 hours.
        phone.type("SLA hrs", "8")
        phone.tap("Add")
        phone.waitFor("Remove Outage")
        phone.type("Bug", "Software bug")
        // Billing sits above Bug, so removing it shifts the edited row up.
        phone.tap("Remove Billing")
        phone.waitGone("Remove Billing")
        // The name typed into Bug is still on screen after the removal.
        assertTrue("Software bug" in phone.texts())
        phone.back()
        waitForStandIn { tables.rows("ticket_categories").any { Tables.text(it["name"]) == "Software bug" } }
        // Its SLA typed over and the row removed at once: the row goes, its save on leaving sends nothing, and Outage keeps its own.
        phone.open("/settings?tab=support")
        // The field showing `8` is the new category's SLA.
        phone.type("8", "16")
        phone.tap("Remove Software bug")
        waitForStandIn { tables.rows("ticket_categories").none { Tables.text(it["name"]) == "Software bug" } }
        phone.back()
        phone.sleep(1.0)
        // No PATCH carrying the value typed into the removed row was sent.
        assertTrue(log.none { it.startsWith("PATCH https://api.example/api/ticket-categories") && "16" in it })
    }

    @Test
    fun theAlertEmailIsKeptOnEnterAndWhenLeftAtOnce() {
        // The alert email stored on each support settings row.
        fun saved() = tables.rows("support_settings").map { Tables.text(it["stale_alert_email"]) }
        open("/settings?tab=support")
        phone.type("Alert email", "leads@everything.example")
        phone.press("Alert email", "Enter")
        // Enter saves the first address.
        waitForStandIn { "leads@everything.example" in saved() }
        phone.type("Alert email", "alerts@everything.example")
        phone.back()
        // Leaving the page straight away saves the second address too.
        waitForStandIn { "alerts@everything.example" in saved() }
    }

    @Test
    fun anEventsChannelRowsShowWhileItIsOpened() {
        // The mailbox is connected in Settings > Integrations, and its Email channel lists it.
        open("/settings?tab=integrations&anchor=gmail")
        phone.tap("Connect Gmail")
        // Goes through the provider sign-in, after which the mailbox is connected.
        phone.browse()
        phone.waitFor("Disconnect sam@everything.example")
        phone.open("/settings?tab=notifications")
        phone.waitFor("Team chat")
        // Before the event row is opened, neither its channel rows nor the mailbox are shown.
        assertTrue("Whatsapp" !in phone.texts())
        assertTrue("sam@everything.example" !in phone.texts())
        phone.tap("New message")
        phone.waitFor("Whatsapp")
        // Opening the Email channel lists the connected mailbox.
        phone.tap("Email")
        phone.waitFor("sam@everything.example")
        phone.tap("New message")
        // Tapping the event again closes its rows.
        phone.waitGone("Whatsapp")
    }

    @Test
    fun websiteChatLoadsAddsAChannelAndSavesItsPosition() {
        open("/settings?tab=website-chat")
        phone.tap("Add channel")
        phone.type("Channel name (e.g. Billing)", "Billing")
        phone.tap("Create")
        fun channels() = store["api.example/api/website-chat/channels"].toString()
        // The new channel is in the stored channels.
        phone.waitUntil { "Billing" in channels() }
        // The new channel opens with its details: its reply minutes, then its name, each typed and the page left at once, are kept.
        phone.type("0", "15")
        phone.open("/settings?tab=workspace")
        // Leaving the page saves the minutes as a number.
        waitForStandIn { "\"auto_reply_after_minutes\":15" in channels() }
        phone.open("/settings?tab=website-chat")
        phone.tap("Billing")
        phone.type("Billing", "Billing team")
        phone.open("/settings?tab=workspace")
        // The name typed before leaving is saved too.
        waitForStandIn { "Billing team" in channels() }
        phone.open("/settings?tab=website-chat")
        // Scrolls down to the position choices.
        rule.onNode(hasText("Install snippet")).performScrollTo()
        phone.tap("Bottom right")
        phone.tap("Bottom left")
        fun chat() = store["api.example/api/website-chat/settings"] as JsonObject
        // The stored position is `bottom-left`.
        phone.waitUntil { Tables.text(chat()["position"]) == "bottom-left" }
        // No load error was shown along the way.
        assertTrue(phone.texts().none { "Failed to load chat settings" in it })
        // Its name typed over and the channel deleted at once: it goes, its save on leaving sends nothing, and the channel below keeps its own.
        phone.tap("Add channel")
        phone.type("Channel name (e.g. Billing)", "Refunds")
        phone.tap("Create")
        phone.waitUntil { "Refunds" in channels() }
        phone.tap("Billing team")
        phone.type("Billing team", "Billing desk")
        phone.tap("Delete channel")
        phone.tap("Confirm")
        // The channel is gone from the store.
        phone.waitUntil { "Billing team" !in channels() }
        phone.open("/settings?tab=workspace")
        phone.open("/settings?tab=website-chat")
        phone.waitFor("Refunds")
        phone.sleep(1.0)
        // No PATCH carrying the name typed into the deleted channel was sent.
        assertTrue(log.none { it.startsWith("PATCH https://api.example/api/website-chat/channels") && "Billing desk" in it })
        // No save error was shown for it.
        assertTrue(phone.texts().none { "Failed to save channel" in it })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    fun websiteChatsWorkingHoursAnchorScrollsToItsCardAndTheCardAndAChannelRowReadPlainly() {
        // One enabled channel, to be checked as a row.
        put("/api/website-chat/channels", """[{"id":"ch-1","name":"Billing","is_enabled":true}]""")
        signIn()
        phone.tap("Account menu")
        phone.tap("Settings")
        // Searching settings for `hours` lists the working hours entry.
        phone.type("Search settings...", "hours")
        phone.tap("Working hours")
        phone.waitFor("When the widget shows as online. Outside hours visitors see your offline message.")
        // Finds a node by its text or its content description. `fetchSemanticsNode` fails unless
        // exactly one node matches.
        fun node(text: String) = rule.onNode(hasText(text) or hasContentDescription(text)).fetchSemanticsNode()
        // Scrolled to the card, whose text lies on a line or two beside the switch.
        phone.waitUntil { node("chat-working-hours").positionInRoot.y < 400 }
        // A height under 200 pixels keeps the description to a line or two.
        assertTrue(node("When the widget shows as online. Outside hours visitors see your offline message.").size.height < 200)
        // The channel row shows its name and its delete button beside the switch.
        assertTrue(node("Billing").size.width > 50 && node("Delete channel").size.width > 0)
    }

    @Test
    fun websiteChatsBubbleShapeAndLightAccentAreSavedAndItsCustomIconRemoved() {
        // A custom icon with its URL, and a dark brand colour set.
        put("/api/website-chat/settings", """{"brand_color":"#112233","brand_color_dark":"#000000","bubble_icon":"custom","bubble_custom_icon_url":"https://app.example/icon.png"}""")
        open("/settings?tab=website-chat")
        fun chat() = store["api.example/api/website-chat/settings"] as JsonObject
        // Brings the shape choices on screen.
        rule.onNode(hasText("Squircle")).performScrollTo()
        phone.tap("Squircle")
        // The chosen shape is saved.
        waitForStandIn { Tables.text(chat()["bubble_shape"]) == "squircle" }
        // Removing the custom icon falls back to the chat icon.
        phone.tap("Remove")
        // Removing the icon clears its URL to JSON null and sets the icon back to `chat`.
        waitForStandIn { chat()["bubble_custom_icon_url"] is kotlinx.serialization.json.JsonNull && Tables.text(chat()["bubble_icon"]) == "chat" }
        phone.tap("Use light color")
        // Using the light colour clears the dark colour to JSON null.
        waitForStandIn { chat()["brand_color_dark"] is kotlinx.serialization.json.JsonNull }
    }

    @Test
    fun websiteChatsCustomBubbleIconIsAPickedImage() {
        val png = java.io.File.createTempFile("icon", ".png")
        // Writes an 8 by 8 RGB image as PNG so the pick receives a real image file.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png)
        open("/settings?tab=website-chat")
        phone.tap("Custom")
        phone.pick(png)
        // Once an icon is set, its button offers to replace it.
        phone.waitFor("Replace")
        val chat = store["api.example/api/website-chat/settings"] as JsonObject
        // The stored icon type is `custom`.
        assertEquals("custom", Tables.text(chat["bubble_icon"]))
    }

    @Test
    fun websiteChatsWelcomeMessageIsKeptOnReopeningAndWhenLeftAtOnce() {
        open("/settings?tab=website-chat")
        // The welcome message field shows its default and is replaced.
        phone.type("Hi! How can we help?", "Hello from Everything")
        // Leaving the field (for the brand name's) saves it.
        phone.type("Acme Inc.", "Everything")
        // Focus moving to the next field saved the welcome message.
        waitForStandIn { Tables.text((store["api.example/api/website-chat/settings"] as JsonObject)["welcome_message"]) == "Hello from Everything" }
        phone.open("/settings?tab=workspace")
        phone.open("/settings?tab=website-chat")
        // After reopening, the saved message is shown.
        phone.waitFor("Hello from Everything")
        // Typed over and the page left at once, it is kept too.
        phone.type("Hello from Everything", "Hello from Quay")
        phone.open("/settings?tab=workspace")
        // Leaving the page straight after typing saved the new message.
        waitForStandIn { Tables.text((store["api.example/api/website-chat/settings"] as JsonObject)["welcome_message"]) == "Hello from Quay" }
        phone.open("/settings?tab=website-chat")
        phone.waitFor("Hello from Quay")
    }

    @Test
    fun theWebsiteTrackingTabShowsTheSnippetAndSavesTheSwitch() {
        // Tracking is off, with a snippet whose script URL is looked for on screen.
        store["api.example/api/website-tracking/settings"] = buildJsonObject {
            putJsonObject("settings") { put("enabled", false); put("embed_snippet", "<script src=\"https://t.example/e.js\"></script>") }
        }
        open("/settings?tab=website-tracking")
        phone.waitFor("https://t.example/e.js")
        // The first toggle on the tab is the tracking switch.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // The stored setting turns true.
        phone.waitUntil { (store["api.example/api/website-tracking/settings"] as JsonObject)["settings"].toString().contains("\"enabled\":true") }
    }

    @Test
    fun rotateKeyShowsTheNewKeyInTheSnippet() {
        open("/settings?tab=website-tracking")
        // Reads the snippet stored in the tracking settings. `!!` fails if none is stored.
        fun snippet() = Tables.text(((store["api.example/api/website-tracking/settings"] as JsonObject)["settings"] as JsonObject)["embed_snippet"])!!
        phone.waitFor("data-key")
        // The snippet before rotation is kept for comparison.
        val before = snippet()
        phone.tap("Rotate key")
        // The first tap asks and the second confirms.
        phone.tap("Rotate key")
        phone.waitFor("Embed key rotated")
        // Rotation changed the stored snippet.
        assertTrue(snippet() != before)
        // The new snippet is shown in full.
        phone.waitFor(snippet())
    }

    @Test
    fun theIntegrationsListShowsGmailConnectedAndConnectAfterItsDisconnect() {
        // One Gmail mailbox connected and syncing.
        put("/api/gmail/status", """{"connected":true,"email":"sam@everything.example",
            "accounts":[{"id":"gm-1","email":"sam@everything.example","status":"Syncing"}],"ownAccounts":[{"id":"gm-1","email":"sam@everything.example"}]}""")
        open("/settings?tab=integrations")
        // Reads the text two places after `Gmail` in the list, where its status stands.
        fun gmail() = phone.texts().let { it[it.indexOf("Gmail") + 2] }
        phone.waitUntil { gmail() == "Connected" }
        phone.tap("Gmail")
        // Disconnecting the mailbox brings back the connect button.
        phone.tap("Disconnect sam@everything.example")
        phone.waitFor("Connect Gmail")
        phone.back()
        // Back on the list, the status now reads `Connect`.
        phone.waitUntil { gmail() == "Connect" }
    }

    @Test
    fun theIntegrationsAnchorOpensGmailsSheetWhoseConnectStartsTheNativeSignIn() {
        // The anchor opens the Gmail sheet directly.
        open("/settings?tab=integrations&anchor=gmail")
        phone.tap("Connect Gmail")
        // Connecting first asks for a ticket to start the sign-in for Gmail.
        phone.waitUntil { log.any { it.startsWith("POST https://api.example/api/native/oauth-ticket") && "\"gmail\"" in it } }
    }

    @Test
    fun connectGmailThenOutlookEachThroughTheLaunchersBrowseComeBackToTheirSheetsConnected() {
        open("/settings?tab=integrations&anchor=gmail")
        // As the launcher's script: `browse` goes through the page the last tap opens, once it opens.
        phone.step("tap Connect Gmail")
        phone.step("browse")
        // The sheet stayed open under the browser and reads the mailbox when the app comes back.
        phone.waitFor("Disconnect sam@everything.example")
        phone.back()
        // Opens the Outlook sheet from the list.
        phone.step("tap Outlook / Microsoft 365")
        phone.step("tap Connect Outlook")
        phone.step("browse")
        phone.waitFor("Disconnect sam@everything.example")
        // The Outlook status is now connected.
        assertEquals("true", Tables.text((store["api.example/api/outlook/status"] as JsonObject)["connected"]))
    }

    @Test
    fun outlooksReconnectGoesThroughTheProvidersSignInAndComesBackConnected() {
        // A connected Outlook mailbox marked as needing reconnection, with an expired token.
        put("/api/outlook/status", """{"connected":true,"email":"sam@everything.example","needsReconnect":true,
            "accounts":[{"id":"ol-1","email":"sam@everything.example","status":"Token expired"}],"ownAccounts":[{"id":"ol-1","email":"sam@everything.example"}]}""")
        open("/settings?tab=integrations&anchor=outlook")
        phone.waitFor("Token expired")
        phone.tap("Reconnect Outlook")
        phone.browse()
        // After reconnecting, the status has no `needsReconnect` key at all.
        assertEquals(null, (store["api.example/api/outlook/status"] as JsonObject)["needsReconnect"])
        phone.back()
        phone.tap("Outlook / Microsoft 365")
        // The reconnected mailbox reads as a fresh connection does.
        phone.waitFor("Syncing")
        // None of the reconnect prompts or errors is left.
        assertTrue(phone.texts().none { it == "Reconnect Outlook" || it == "Token expired" || it == "Couldn't start the connection" })
    }

    @Test
    fun aGmailMailboxIsSyncedThenDisconnected() {
        // One connected, syncing Gmail mailbox.
        put("/api/gmail/status", """{"connected":true,"email":"sam@everything.example",
            "accounts":[{"id":"gm-1","email":"sam@everything.example","status":"Syncing"}],"ownAccounts":[{"id":"gm-1","email":"sam@everything.example"}]}""")
        open("/settings?tab=integrations&anchor=gmail")
        phone.tap("Sync now")
        phone.waitFor("Emails synced")
        // `Sync now` posted a sync request.
        assertTrue(log.any { it.startsWith("POST https://api.example/api/gmail/sync") })
        phone.tap("Disconnect sam@everything.example")
        phone.waitFor("Connect Gmail")
        // After disconnecting, the stored status reads false.
        assertEquals("false", Tables.text((store["api.example/api/gmail/status"] as JsonObject)["connected"]))
    }

    @Test
    fun theHarnessPickedInSettingsIsTheOneTheAssistantRunsOn() {
        open("/settings?tab=integrations&anchor=agent")
        // Picks that harness in the agent section.
        phone.tap("Codex · OpenAI")
        phone.waitFor("Assistant now runs on Codex")
        // The profile row for `sam` now names the picked agent.
        waitForStandIn { Tables.text(tables.byId("profiles", sam)?.get("preferred_agent")) == "codex" }
    }

    @Test
    fun aMacsKeepAwakeOnPowerSwitchIsWrittenOnItsDeviceAndDisconnectRemovesIt() {
        // A device for `sam` with the setting off and not revoked.
        tables.rows("imessage_devices") += row("id" to "dev-1", "user_id" to sam, "device_label" to "Studio Mac", "platform" to "macos",
            "last_seen_at" to java.time.Instant.now().toString(), "created_at" to java.time.Instant.now().toString(),
            "keep_awake_on_power" to false, "revoked_at" to null)
        open("/settings?tab=integrations&anchor=mac-app")
        phone.tap("Keep awake on power")
        // The device row now has the setting on.
        waitForStandIn { Tables.text(tables.byId("imessage_devices", "dev-1")?.get("keep_awake_on_power")) == "true" }
        // The switch reads on from the saved value.
        rule.onNode(isToggleable() and hasContentDescription("Keep awake on power")).assertIsOn()
        phone.tap("Disconnect")
        // The first tap asks and the second confirms.
        phone.tap("Disconnect")
        phone.waitFor("Studio Mac disconnected")
        // The list reloaded after it leaves the computer out.
        phone.waitUntil { phone.texts().none { it == "Studio Mac" } }
    }

    @Test
    fun aHelperCommandShowsItsOutcome() {
        // A device for `sam` that has not been revoked, so the section lists it.
        tables.rows("imessage_devices") += row("id" to "dev-2", "user_id" to sam, "device_label" to "Office PC", "platform" to "windows",
            "last_seen_at" to java.time.Instant.now().toString(), "created_at" to java.time.Instant.now().toString(), "revoked_at" to null)
        open("/settings?tab=integrations&anchor=imessage")
        phone.tap("Re-check")
        // Re-checking reports that it is done.
        phone.waitFor("Re-checked just now. The list above is current.")
    }

    @Test
    fun aHelperReleaseWithOnlyAnArchiveDownloadsTheArchive() {
        // Both release manifests point at archives only.
        put("/api/desktop/mac-manifest", """{"version":"1.4.0","url":"https://releases.example/helper/EverythingHelper-mac.zip","bytes":15728640}""")
        put("/api/desktop/windows-manifest", """{"version":"1.4.0","url":"https://releases.example/helper/EverythingHelper-win.zip","bytes":20971520}""")
        open("/settings?tab=integrations&anchor=mac-app")
        phone.tap("Download for Mac")
        // `nextStartedActivity` takes the pending intent, so the Mac download is checked before
        // the Windows one is started.
        assertEquals("https://releases.example/helper/EverythingHelper-mac.zip", shadowOf(rule.activity).nextStartedActivity?.dataString)
        phone.tap("Download for Windows")
        // The Windows download shows its install steps.
        phone.waitFor("Unzip it and double-click install.cmd. It asks for the code from the next step.")
        // The next started intent opens the Windows archive.
        assertEquals("https://releases.example/helper/EverythingHelper-win.zip", shadowOf(rule.activity).nextStartedActivity?.dataString)
    }

    @Test
    fun theCustomDomainsModeIsKeptOnReopening() {
        open("/settings?tab=custom-domains")
        // Picks the single-subdomain mode.
        phone.tap("Single subdomain for everything")
        phone.waitFor("Universal domain")
        phone.open("/settings?tab=custom-domains")
        phone.waitFor("Universal domain")
        // In that mode, no separate video domain is offered.
        assertTrue(phone.texts().none { it == "Video domain" })
    }

    @Test
    fun aSavedCustomDomainIsKeptPendingWithItsRecordUntilRemoved() {
        open("/settings?tab=custom-domains")
        phone.tap("Single subdomain for everything")
        phone.tap("Universal domain")
        // A space typed in front is trimmed away, and the caret stays in front: the next letter goes there.
        phone.type("Domain", "xinks.acme.io")
        // Backspace at index 1 deletes the first character of the typed value.
        phone.press("xinks.acme.io", "Backspace", at = 1)
        val domain = rule.onNode(hasSetTextAction() and hasText("inks.acme.io"))
        // A typed space in front is trimmed, so the caret stays at the front and the next letter
        // fills the gap, giving the domain asserted below.
        domain.performTextInput(" ")
        domain.performTextInput("l")
        phone.tap("Save")
        // The save reports the record to add.
        phone.waitFor("Domain saved. Add the CNAME record, then verify.")
        phone.open("/settings?tab=custom-domains")
        phone.tap("Universal domain")
        // The record's target is shown.
        phone.waitFor("app.example")
        // The domain, pending, with its record: the name relative to the domain, and its target.
        assertTrue(phone.texts().containsAll(listOf("links.acme.io", "Pending verification", "CNAME", "links")))
        phone.tap("Verify")
        // Verifying finds no record, so the domain stays pending.
        phone.waitFor("No CNAME record for links.acme.io pointing to app.example was found yet, so it stays pending.")
        phone.tap("Remove")
        // The first tap asks and the second confirms.
        phone.tap("Remove")
        phone.waitFor("Domain removed")
        phone.open("/settings?tab=custom-domains")
        phone.tap("Universal domain")
        phone.waitFor("Save")
        // After reopening, neither the removed domain nor a video domain is listed.
        assertTrue(phone.texts().none { it == "links.acme.io" || it == "Video domain" })
    }

    @Test
    fun stripeConnectedByKeyTurnsOnRealTimeSync() {
        open("/settings?tab=integrations")
        phone.waitFor("Stripe")
        // The number of connected integrations before Stripe is counted.
        val connected = phone.texts().count { it == "Connected" }
        phone.tap("Stripe")
        phone.tap("Connect Stripe")
        phone.type("API key", "rk_live_acme")
        // Connecting by key loads the workspace's Stripe rows.
        phone.tap("Connect with this key")
        // The workspace's Stripe rows (Northwind's and Bluefin's subscriptions, Northwind's payments) are counted.
        phone.waitFor("2 subscriptions")
        phone.waitFor("2 payments")
        phone.tap("Enable real-time sync")
        phone.waitFor("Real-time sync enabled")
        phone.waitFor("Real-time sync is on")
        // The stored status carries the webhook URL.
        assertEquals("https://api.example/api/stripe/webhook", Tables.text((store["api.example/api/stripe/status"] as JsonObject)["webhookUrl"]))
        // The list behind the sheet reads it as connected.
        phone.back()
        // One more integration reads connected than before.
        phone.waitUntil { phone.texts().count { it == "Connected" } == connected + 1 }
    }

    @Test
    fun postHogConnectedByKeyReadsConnectedUntilDisconnected() {
        open("/settings?tab=integrations")
        // Reads the text two places after the name, where the integration's status stands.
        fun postHog() = phone.texts().let { it[it.indexOf("PostHog") + 2] }
        phone.waitUntil { postHog() == "Connect" }
        phone.tap("PostHog")
        phone.tap("Connect PostHog")
        phone.type("Personal API key", "phx_acme")
        phone.type("Project id", "4242")
        phone.tap("Connect with this key")
        // Once connected, the sheet shows its settings.
        phone.waitFor("Match companies by")
        phone.back()
        phone.waitUntil { postHog() == "Connected" }
        phone.tap("PostHog")
        phone.tap("Disconnect")
        // The first tap asks and the second confirms.
        phone.tap("Disconnect")
        phone.waitFor("Connect PostHog")
    }

    @Test
    fun mercuryCategoriesPickedAreSavedAndShownOnReopening() {
        open("/settings?tab=integrations")
        phone.tap("Mercury")
        phone.tap("Connect Mercury")
        phone.type("API token", "mercury-token")
        phone.tap("Connect with this token")
        phone.tap("Mercury categories")
        phone.waitFor("Finance now uses Mercury's categories")
        // The stored category source is now `mercury`.
        assertEquals("mercury", Tables.text((store["api.example/api/finance/mercury/status"] as JsonObject)["category_source"]))
        phone.back()
        phone.tap("Mercury")
        // Only a source other than the one shown is sent: Everything's goes out because Mercury's shows as picked.
        phone.tap("Everything categories")
        phone.waitFor("Finance now uses Everything's categories")
    }

    @Test
    fun aSlackNotificationRuleAddedToACommunityChannelIsListedAndSwitchedOff() {
        // The workspace is connected.
        put("/api/slack/status", """{"connected":true,"teamName":"Acme"}""")
        open("/settings?tab=integrations&anchor=slack")
        phone.tap("Notification Rules")
        // The event field holds `deal.won` as its placeholder and gets the same text typed.
        phone.type("deal.won", "deal.won")
        phone.tap("Select")
        phone.tap("#general")
        phone.tap("Add rule")
        // The rule is listed as its event and channel.
        phone.waitFor("deal.won to #general")
        // Switches off the toggle named after the rule.
        rule.onNode(isToggleable() and hasContentDescription("deal.won to #general")).performClick()
        waitForStandIn {
            val kept = ((store["api.example/api/slack/notification-rules"] as JsonObject)["rules"] as JsonArray).single() as JsonObject
            // The single stored rule has the picked channel's id and is inactive.
            Tables.text(kept["communityChannelId"]) == "1a000000-0000-4000-8000-000000000001" && Tables.text(kept["isActive"]) == "false"
        }
    }

    @Test
    fun aNewDefaultSignatureIsListedForItsMailboxAsItsOnlyDefault() {
        // One default signature for the same provider and account.
        store["api.example/api/mail/signatures"] = JsonArray(listOf(
            row("id" to "sig-1", "name" to "Support desk", "html" to "<p>Thanks</p>", "isDefault" to true, "provider" to "gmail", "accountId" to "a1"),
        ))
        // The route's parameters say which mailbox the new signature belongs to.
        open("/settings/signatures/new?provider=gmail&accountId=a1")
        phone.waitFor("New signature")
        phone.type("e.g. Sales", "Sales team")
        phone.tap("Use by default")
        phone.tap("Save")
        phone.waitFor("Signature saved")
        // The Profile tab's list, read as the app reads it.
        val listed = mutableStateOf(emptyList<SJ>())
        // `load` is called with the mailbox, filling `listed` the way the Profile tab does.
        runBlocking { load("gmail", "a1", listed, mutableStateOf(""), mutableStateOf(false)) }
        // The seeded signature has lost its default, and the new one is the only default.
        assertEquals(listOf("Support desk" to false, "Sales team" to true), listed.value.map { it["name"].text to it["isDefault"].isTrue })
        // Sam's signature is not Alex's: his Profile tab lists the one kept with no maker only.
        runBlocking { rule.activity.signOut() }
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        // The anchor opens the Profile tab at its signatures.
        phone.open("/settings?tab=profile&anchor=signatures")
        phone.waitFor("Support desk")
        // The new signature is not listed for the other member.
        assertTrue(phone.texts().none { it == "Sales team" })
        runBlocking { rule.activity.signOut() }
    }

    @Test
    fun anExistingSignatureLoadsAndIsDeletedAfterConfirming() {
        store["api.example/api/mail/signatures"] = JsonArray(listOf(
            row("id" to "sig-1", "name" to "Support desk", "html" to "<p>Thanks</p>", "isDefault" to true, "provider" to "gmail"),
        ))
        // The route names the signature by its id.
        open("/settings/signatures/sig-1")
        phone.waitFor("Edit signature")
        phone.waitFor("Support desk")
        phone.tap("Delete")
        phone.waitFor("Delete this signature?")
        // The alert's confirm button is the second "Delete" on screen.
        rule.onAllNodes(hasText("Delete") and hasClickAction())[1].performClick()
        // The store's signature list is now empty.
        phone.waitUntil { listAt("/api/mail/signatures").isEmpty() }
    }

    /**
     * Appends one tutorial video for `sam` and returns its id. The default id lets tests share a
     * single known video.
     */
    private fun seedTutorial(id: String = "1e000000-0000-4000-8000-000000000001") = id.also {
        val video = row(
            "id" to id, "title" to "Pipeline in five minutes", "description" to "Stages, deals and forecasts",
            "is_tutorial" to true, "tutorial_scope" to "workspace", "tutorial_category" to "Selling", "owner_id" to sam,
            "duration_ms" to 300000, "tutorial_position" to 1, "created_at" to "2026-12-01T10:00:00Z",
        )
        tables.rows("videos") += video
    }

    @Test
    fun theTutorialsListShowsGuidesAndVideosAndSavesAFavorite() {
        // The seeded video is listed along with the built-in guides.
        val id = seedTutorial()
        open("/tutorials")
        phone.waitFor("First steps")
        phone.waitFor("Pipeline in five minutes")
        phone.tap("Favorite")
        // A favourite row ties the video to `sam`.
        phone.waitUntil { tables.rows("tutorial_favorites").any { Tables.text(it["video_id"]) == id && Tables.text(it["user_id"]) == sam } }
    }

    @Test
    fun aTutorialIsRenamed() {
        val id = seedTutorial()
        open("/tutorials/$id")
        phone.waitFor("Stages, deals and forecasts")
        phone.tap("Rename")
        // The title field is found by its current title and replaced.
        rule.onNode(hasSetTextAction() and hasText("Pipeline in five minutes")).performTextReplacement("Pipeline basics")
        phone.tap("Save")
        // The video row now has the new title.
        phone.waitUntil { tables.rows("videos").any { Tables.text(it["title"]) == "Pipeline basics" } }
        phone.open("/tutorials")
        // The list shows the new title too.
        phone.waitFor("Pipeline basics")
    }

    @Test
    fun aCourseIsCreatedTakesAVideoLetsItGoAndIsDeleted() {
        fun items() = tables.rows("tutorial_course_items")
        open("/tutorials")
        phone.tap("New course")
        phone.type("Course name", "Onboarding")
        // A new course starts empty.
        phone.tap("Create course")
        phone.waitFor("No videos in this course yet.")
        phone.tap("Onboarding")
        phone.tap("Add to course")
        phone.tap("Onboarding")
        // Exactly one course item exists, and it holds that video's id.
        waitForStandIn { items().singleOrNull()?.let { Tables.text(it["video_id"]) } == "1e000000-0000-4000-8000-000000000010" }
        phone.open("/tutorials")
        phone.tap("Onboarding")
        phone.tap("Remove from course")
        phone.waitFor("No videos in this course yet.")
        // Removing the video empties the course's items.
        waitForStandIn { items().isEmpty() }
        phone.tap("Delete course")
        // Deleting the course removes its row.
        waitForStandIn { tables.rows("tutorial_courses").isEmpty() }
        phone.waitGone("Onboarding")
    }

    @Test
    fun aGuideShowsItsBlocksAndOpensARelatedGuide() {
        open("/tutorials/guides/first-steps")
        // The guide's blocks, including a numbered item, are shown.
        phone.waitFor("A workspace is ready in a few minutes.")
        phone.waitFor("2.  Invite your team from Settings, Team.")
        // A related guide's link opens that guide.
        phone.tap("Connect your mailbox")
        phone.waitFor("Gmail and Outlook mailboxes connect with a sign-in; nothing to configure.")
    }

    @Test
    fun anUnknownGuideOrTutorialSaysSo() {
        open("/tutorials/guides/no-such-guide")
        // An unknown guide slug shows its message.
        phone.waitFor("This guide doesn't exist.")
        phone.open("/tutorials/1e000000-0000-4000-8000-0000000000ff")
        // An unknown tutorial id shows its own message.
        phone.waitFor("This tutorial couldn't be loaded.")
    }

    @Test
    fun theVaultListsSavedLoginsAndSharesAndSavesANewPassword() {
        // A saved login that only `sam` may see. The allowed ids are added as a JSON array beside
        // the other fields.
        tables.rows("vault_items") += JsonObject(row(
            "id" to "1b000000-0000-4000-8000-000000000001", "label" to "Bank portal", "username" to "sam",
            "url" to "https://bank.example/login", "scope" to "internal", "created_by" to sam, "updated_at" to "2026-12-01T10:00:00Z",
        ) + ("allowed_user_ids" to JsonArray(listOf(JsonPrimitive(sam)))))
        // A share that still has its ciphertext and an expiry, so it reads as active.
        tables.rows("secret_shares") += row(
            "id" to "1b000000-0000-4000-8000-000000000101", "label" to "Wifi for Dana", "recipient_email" to "dana@northwind.example",
            "ciphertext" to "x", "expires_at" to "2099-01-01T00:00:00Z", "created_at" to "2026-12-01T10:00:00Z",
        )
        // Fifty older burned shares (no ciphertext left) don't hide that the newest one is burned too.
        repeat(50) { tables.rows("secret_shares") += row("id" to "1b000000-0000-4000-8000-0000000002%02d".format(it), "created_at" to "2026-01-01T10:00:00Z") }
        // The newest share has no ciphertext.
        tables.rows("secret_shares") += row(
            "id" to "1b000000-0000-4000-8000-000000000102", "label" to "Door code", "recipient_email" to "lee@northwind.example",
            "created_at" to "2026-12-02T10:00:00Z",
        )
        open("/secrets")
        phone.waitFor("bank.example")
        phone.waitFor("Active")
        // That newest share, listed first by its recipient, reads as expired.
        assertTrue(phone.texts().any { it.startsWith("lee@northwind.example") && it.endsWith("Expired") })
        phone.tap("New password")
        // The new password's fields are found by their placeholders.
        phone.type("e.g. Office wifi", "Office wifi")
        phone.type("e.g. Banking", "Network")
        phone.type("Enter or generate", "hunter2hunter2")
        phone.tap("Save password")
        phone.waitFor("Password saved")
        // Listed from vault_items as its creator's, with its tag, and its reveal shows the stored password.
        phone.tap("Office wifi")
        phone.waitFor("Network")
        // The new row is stored with `sam` as its creator.
        assertTrue(tables.rows("vault_items").any { Tables.text(it["label"]) == "Office wifi" && Tables.text(it["created_by"]) == sam })
        phone.tap("Reveal")
        // Reveal shows the stored password.
        phone.waitFor("hunter2hunter2")
        // Alex sees the password made for everyone, not the one Sam keeps for himself.
        runBlocking { rule.activity.signOut() }
        signIn("alex@everything.example")
        phone.waitFor("Account menu")
        phone.open("/secrets")
        phone.waitFor("Office wifi")
        // The login restricted to `sam` is hidden from the other member.
        assertTrue(phone.texts().none { it == "Bank portal" })
        runBlocking { rule.activity.signOut() }
    }

    @Test
    fun aNewPasswordNeedsANameAndAPasswordBeforeAnythingIsSent() {
        // An empty vault shows its empty message.
        tables.rows("vault_items").clear()
        open("/secrets")
        phone.waitFor("No passwords saved yet.")
        phone.tap("New password")
        phone.tap("Save password")
        // With no name, saving asks for one.
        phone.waitFor("Give it a name")
        phone.type("e.g. Office wifi", "Office wifi")
        phone.tap("Save password")
        // With a name but no password, saving asks for the password.
        phone.waitFor("Enter a password")
        // Neither refused save sent a vault request.
        assertTrue(log.none { it.startsWith("POST https://api.example/api/vault") })
    }
}
