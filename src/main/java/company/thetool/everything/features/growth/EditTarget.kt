/*
 * Pairs a plan edit with a display label and an optional value.
 */
package company.thetool.everything.features.growth

internal data class EditTarget(val edit: PlanModel.Edit, val label: String, val value: String = "")
