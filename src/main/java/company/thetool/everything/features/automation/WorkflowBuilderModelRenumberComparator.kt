/*
 * Orders nodes by position, so renumber appends orphaned nodes in their previous order.
 */
package company.thetool.everything.features.automation

class WorkflowBuilderModelRenumberComparator : Comparator<WFNode> {
    override fun compare(left: WFNode, right: WFNode): Int = compareValues(left.position, right.position)
}
