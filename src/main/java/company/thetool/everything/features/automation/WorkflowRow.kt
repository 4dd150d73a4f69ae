package company.thetool.everything.features.automation

import java.time.Instant

/**
 * A row in the workflow list.
 */
data class WorkflowRow(
    val id: String,
    val name: String,
    val status: String,
    val deleted: Boolean,
    val description: String?,
    val triggerType: String,
    val triggerEntity: String?,
    val triggerFormId: String?,
    val steps: Int,
    val runs30d: Int,
    val ownerName: String?,
    val ownerAvatar: String?,
    val updatedAt: Instant?,
) {
    /** Soft-deleted rows read “deleted”; otherwise the row's status. Pure. */
    val listStatus: String get() = if (deleted) "deleted" else status

    /** One descriptive blurb per trigger kind; unknown kinds fall back to the raw trigger type. Pure. */
    val triggerSummary: String
        get() {
            // A type missing from triggerLabels returns raw here before the when, so even
            // "form_submitted" needs a label entry to get its blurb.
            val known = WorkflowsModel.triggerLabels[triggerType] ?: return triggerType
            return when (triggerType) {
                "form_submitted" -> if (triggerFormId != null) "Form submitted" else "Any form submitted"
                "record_created", "record_updated", "record_deleted" -> {
                    val entity = triggerEntity?.let { WorkflowsModel.entityLabels[it] }
                    // An entity label of "Contact" with "record_updated" reads "Contact updated";
                    // a null or unmapped entity falls back to the generic label.
                    if (entity != null) "$entity ${triggerType.removePrefix("record_")}" else known
                }
                else -> known
            }
        }
}
