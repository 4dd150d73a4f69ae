/*
 * Orders nodes by position, so save sends them in the renumbered tree order.
 */
package company.thetool.everything.features.automation

class WorkflowBuilderModelSaveComparator : Comparator<WFNode> {
    override fun compare(left: WFNode, right: WFNode): Int = compareValues(left.position, right.position)
}
