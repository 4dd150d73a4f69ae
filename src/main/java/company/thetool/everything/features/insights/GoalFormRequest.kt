package company.thetool.everything.features.insights

/** A goal form request; [GoalFormRequest.goal] may be null. */
data class GoalFormRequest(val goal: J?)
