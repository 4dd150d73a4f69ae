package company.thetool.everything.features.brief

import company.thetool.everything.ui.kit.Haptic

/** Edits / removals, reconciled to the payload the backend returns — or
 *  rolled back by restoring [before], then toasted. */
internal suspend fun BriefStore.editBriefItem(
    briefId: String,
    target: BriefStore.EditTarget,
    remove: Boolean,
    text: String?,
    before: BriefPayload,
) {
    try {
        // A removal sends no field or value; an edit with null text sends an empty string.
        val authoritative = BriefService.edit(
            briefId, target.section, target.itemId,
            field = if (remove) null else target.itemField,
            value = if (remove) null else (text ?: ""),
            remove = remove,
        )
        // A null reply leaves the local payload as it is.
        authoritative?.let { a ->
            mutatePayload { a }
        }
    } catch (_: Exception) {
        // Restore the snapshot taken before the call.
        Haptic.warning()
        // Replaces the whole payload, dropping any other change made during the call.
        mutatePayload { before }
        show("Could not save that edit")
    }
}
