/*
 * Renders one selectable lazy-list row for an index. The row reads shared state: selectedDelegate,
 * pendingDelegate and progressDelegate decide whether the checkbox shows selected or invited. Two
 * remembered action objects receive the member and these state holders, and coroutineScope is
 * passed to the invite action. Recomposition of a row is skipped when scope and index are
 * unchanged, and the actions are rebuilt only when their inputs change.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda

class GroupMembersItem4(
    private val items: List<GroupMember>,
    private val coroutineScope: CoroutineScope,
    private val onOpenPerson: (GroupMember) -> Unit,
    private val selectedDelegate: MutableState<Set<String>>,
    private val pendingDelegate: MutableState<Set<String>>,
    private val progressDelegate: MutableState<InviteProgress?>,
    private val rosterDelegate: MutableState<Set<String>>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Example: the caller passes 128 and the composer finds scope and index unchanged. dirty
        // becomes 128 | 2 | 16 = 146, which passes the skip test below. If the index changed, 32
        // would be added instead of 16, and the row would be recomposed.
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
            composer.startReplaceGroup(-1480134010)
            // A row counts as selected when the set derived from selectedDelegate contains the
            // member's jid.
            val isSelected = groupMembersContentLambda48(selectedDelegate).contains(member.jid)
            // Any non-null value derived from progressDelegate marks every row as invited,
            // whatever its jid. Otherwise a row is invited only when its jid is in the pending
            // set.
            val isInvited =
                groupMembersContentLambda54(pendingDelegate).contains(member.jid) ||
                        groupMembersContentLambda51(progressDelegate) != null
            composer.startReplaceGroup(-601933261)
            // A different member replaces the remembered MemberSelectAction3, so the callback
            // never keeps acting on an earlier row's member.
            val selectInvalid = composer.changed(member)
            var selectRemembered = composer.rememberedValue()
            if (selectInvalid || selectRemembered === Composer.Companion.Empty) {
                selectRemembered = MemberSelectAction3(member, selectedDelegate)
                composer.updateRememberedValue(selectRemembered)
            }
            val onSelect = selectRemembered as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-601930828)
            // The non-short-circuit or runs both checks on every pass. Each check records its
            // value in the slot table, and skipping one would leave the stored values misaligned
            // on the next recomposition.
            val inviteInvalid = composer.changedInstance(coroutineScope) or composer.changed(member)
            var inviteRemembered = composer.rememberedValue()
            if (inviteInvalid || inviteRemembered === Composer.Companion.Empty) {
                inviteRemembered =
                    MemberInviteAction3(
                        member,
                        coroutineScope,
                        pendingDelegate,
                        rosterDelegate,
                        selectedDelegate
                    )
                composer.updateRememberedValue(inviteRemembered)
            }
            val onInviteDirect = inviteRemembered as Function0<Unit>
            composer.endReplaceGroup()
            // 48 is 3 shifted to bit 4, the flag pattern here given only to the literal
            // showCheckbox argument. The other arguments can change between calls.
            MemberRow(
                member = member,
                showCheckbox = true,
                isSelected = isSelected,
                isInvited = isInvited,
                onSelect = onSelect,
                onInviteDirect = onInviteDirect,
                onOpenPerson = onOpenPerson,
                composer,
                48
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
