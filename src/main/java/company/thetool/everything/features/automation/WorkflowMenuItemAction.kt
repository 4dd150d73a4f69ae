/*
 * Wraps a node's position data, selection callback and model as a function object usable wherever
 * a (MenuScope) -> Unit is expected.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.ui.kit.MenuScope

class WorkflowMenuItemAction(
    private val first: Boolean,
    private val position: Int,
    private val count: Int,
    private val last: Boolean,
    private val node: WFNode,
    private val onSelect: (NodeRef) -> Unit,
    private val model: WorkflowBuilderModel,
) : (MenuScope) -> Unit {
    /**
     * Passes the stored values and the given scope to workflowMenuAction unchanged.
     */
    override fun invoke(scope: MenuScope) {
        workflowMenuAction(first, position, count, last, node, onSelect, model, scope)
    }
}
