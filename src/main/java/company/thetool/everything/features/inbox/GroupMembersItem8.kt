/*
 * Renders one read-only lazy-list row for an index, showing the GroupMember from items through
 * MemberRow with no checkbox, not selected and not invited. The select and invite callbacks are
 * the fixed objects MemberActionA5 and MemberActionB5, each remembered once in its own slot. Only
 * onOpenPerson comes from the caller.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class GroupMembersItem8(
    private val items: List<GroupMember>,
    private val onOpenPerson: (GroupMember) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // If the caller's bits (6 for scope, 48 for index) are clear, the composer compares the
        // value and adds 4 or 32 when it changed, 2 or 16 when it did not. Example: with changed
        // at 128 and nothing changed, dirty is 146 and the row is skipped.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip the row when neither the scope nor the index changed.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val member = items[index]
            composer.startReplaceGroup(-1479818523)
            composer.startReplaceGroup(-601924375)
            // This slot has no inputs to compare, so it is filled only when Empty on first
            // composition. The same action instance is reused afterwards.
            var selectRemembered = composer.rememberedValue()
            if (selectRemembered === Composer.Companion.Empty) {
                selectRemembered = MemberActionA5
                composer.updateRememberedValue(selectRemembered)
            }
            val savedSelect = selectRemembered as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-601924247)
            var inviteRemembered = composer.rememberedValue()
            if (inviteRemembered === Composer.Companion.Empty) {
                inviteRemembered = MemberActionB5
                composer.updateRememberedValue(inviteRemembered)
            }
            val savedInvite = inviteRemembered as Function0<Unit>
            composer.endReplaceGroup()
            // 224688 is the sum of 3 shifted to bits 4, 7, 10, 13 and 16. It sets the same pattern
            // for each of the five fixed arguments after member.
            MemberRow(
                member = member,
                showCheckbox = false,
                isSelected = false,
                isInvited = false,
                onSelect = savedSelect,
                onInviteDirect = savedInvite,
                onOpenPerson = onOpenPerson,
                composer,
                224688
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
