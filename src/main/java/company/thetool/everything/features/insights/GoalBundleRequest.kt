package company.thetool.everything.features.insights

/** A bundle request for a spec, optionally locked to an existing group. */
data class GoalBundleRequest(val spec: GoalBundle.Spec, val locked: GoalBundle.Group? = null)
