package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.JsonNode

// Callback holding the plan screen's captured values; forwards them to invokePlanDetailAction.
class PlanEditSaveAction(
    val function: () -> Any?,
    val settings: JsonNode,
    val model: PlanModel,
    val text: String,
    val editing: MutableState<*>,
    val draft: MutableState<*>
) : () -> Any? {

    /**
     * Passes the captured values through unchanged and returns whatever invokePlanDetailAction
     * returns, so every call repeats the same action.
     */
    override fun invoke(): Any? {
        return invokePlanDetailAction(function, settings, model, text, editing, draft)
    }
}
