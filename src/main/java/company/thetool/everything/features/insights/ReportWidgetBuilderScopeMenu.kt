/*
 * Turns a widget config's scope type and id into one menu value and parses the chosen value back
 * into both fields.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Scope picker — "me"/"workspace" stay literal; user/team scopes
 *  round-trip as "<type>:<id>" through [BuilderMenu]. */
@Composable
internal fun ReportWidgetBuilderScopeMenu(
    scopeOptions: List<Triple<String, String, Boolean>>,
    configState: MutableState<WidgetSpec.Config>,
) {
    // A user or team scope with no id still yields a value such as "team:", and any other scope
    // type is used as the value unchanged.
    val current = if (configState.value.scopeType == "user" || configState.value.scopeType == "team") {
        "${configState.value.scopeType}:${configState.value.scopeId.orEmpty()}"
    } else configState.value.scopeType
    BuilderMenu(scopeOptions, current) { v ->
        val scopeType: String
        val scopeId: String?
        if (v == "workspace" || v == "me") {
            scopeType = v
            scopeId = null
        } else {
            // Splits at the first colon, so "user:42" gives type "user" and id "42".
            scopeType = v.substringBefore(':')
            // A value with no colon, such as "team", or with nothing after it gives an empty
            // string here, which becomes a null id.
            scopeId = v.substringAfter(':', "").ifEmpty { null }
        }
        // Type and id go into one copy, so both change in a single state write.
        configState.value = configState.value.copy(scopeType = scopeType, scopeId = scopeId)
    }
}
