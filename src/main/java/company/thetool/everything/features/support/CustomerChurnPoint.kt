/*
 * Plain value holder for one churn chart point: index, label, and revenue, customer and user
 * percentages.
 */
package company.thetool.everything.features.support

data class CustomerChurnPoint(val index: Int, val label: String, val revenuePct: Double, val customerPct: Double, val userPct: Double)
