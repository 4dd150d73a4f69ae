/*
 * Provides thin wrappers that read and write Compose MutableState values, launch record-detail
 * actions as coroutines in a scope the caller supplies, and build the tab list for a person
 * record. Selecting a tab passes the new value to setSelectedTab and also stores it in
 * RecordTabMemory. The tab list starts from a fixed default list with the model's custom tabs
 * appended. The layout then receives that list along with the ids to keep, and the messages tab is
 * removed for records without a workspace.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal fun getTabValue(state: MutableState<String>): String = state.value
private fun getTabText(state: MutableState<String>): String = state.value
private fun getDetailObject(state: MutableState<JsonObject>): JsonObject = state.value
private fun getCustomObject(state: MutableState<JsonObject>): JsonObject = state.value
private fun getFlagState(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getActiveFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setActiveFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getElementState(state: MutableState<JsonElement>): JsonElement = state.value
internal fun getVisibleFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The memory write always uses the fixed key "contact", so every call through this helper
 * overwrites the same remembered tab.
 */
internal fun selectTab(state: MutableState<String>, next: String) { setSelectedTab(state, next); RecordTabMemory.set("contact", next) }

/**
 * Each launch helper returns at once without waiting for its action. The action runs in the
 * caller's scope, so it ends when that scope is cancelled, and its result is never returned to the
 * caller.
 */
private fun launchOverflowAction(scope: CoroutineScope, model: RecordDetailModel) { scope.launch { overflowAction5(model) } }

private fun launchOverflowTextAction(scope: CoroutineScope, model: RecordDetailModel, action: String) { scope.launch { overflowAction6(model, action) } }

private fun launchEightAction(scope: CoroutineScope, model: RecordDetailModel) { scope.launch { actionEight(model) } }

private fun launchSixteenAction(scope: CoroutineScope, model: RecordDetailModel) { scope.launch { actionSixteen(model) } }

private fun launchNineteenAction(scope: CoroutineScope, model: RecordDetailModel) { scope.launch { actionNineteen(model) } }

private fun launchNavigateAction(scope: CoroutineScope, model: RecordDetailModel, nav: AppNav) { scope.launch { actionTwentyOne(model, nav) } }

private fun launchSaveAction(scope: CoroutineScope, name: String, model: RecordDetailModel, notesVersion: MutableState<Int>) { scope.launch { actionTwentyThree(name, model, notesVersion) } }

// The conversations tab is only shown when the record belongs to a workspace.
internal fun personTabs(model: RecordDetailModel, selectedTab: String): List<RecordTab> {
    // Custom tabs get ids prefixed with "custom:", so they stay apart from the fixed ids. For
    // example, custom tab 42 named Leads becomes ("custom:42", "Leads"), and a custom tab with no
    // name is shown as "Tab".
    val defaults = listOf(
        RecordTab("overview", "Overview"), RecordTab("properties", "Properties"),
        RecordTab("messages", "Conversations"), RecordTab("interactions", "Interactions"),
        RecordTab("posts", "Social"), RecordTab("activity", "Activity"),
        RecordTab("comments", "Comments"), RecordTab("website", "Website"), RecordTab("calls", "Calls"), RecordTab("recordings", "Recordings"), RecordTab("meetings", "Meetings"), RecordTab("tasks", "Tasks"),
        RecordTab("sequences", "Sequences"),
    ) + model.customTabs.map { RecordTab("custom:${it.id}", it.text("name") ?: "Tab") }
    // overview, properties and the current selection are passed to the layout as the ids to keep.
    // Because the workspace filter runs afterwards, it still removes messages even when messages
    // is the selected tab.
    return model.layout.tabs(defaults, setOf("overview", "properties", selectedTab)).let { visible -> if (model.workspaceId == null) visible.filterNot { it.id == "messages" } else visible }
}
