package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import company.thetool.everything.ui.kit.Haptic

/** A decoded list the user hasn't acted on yet, shown as a card; picking
 *  adds the chosen people to the call list. */
internal class ProposalItem(
    private val proposal: CallListProposal,
    private val people: SnapshotStateMap<String, BlitzPerson>,
    private val unticked: SnapshotStateList<String>,
    private val hydrating: MutableState<Boolean>,
    private val turns: SnapshotStateList<Turn>,
    private val proposalState: MutableState<CallListProposal?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Remembered with no keys, so the same callback instance is kept across recompositions.
        val onPicked = remember {
            { picked: List<String> ->
                Haptic.success()
                // Ids with no entry in people are skipped, and the message below counts only
                // the people actually added.
                val added = picked.mapNotNull { id -> people[id] }
                CallBlitz.add(added)
                turns.add(
                    Turn(
                        user = false,
                        text = "Added ${added.size} to your call list."
                    )
                )
                // Dismiss the proposal once it has been actioned.
                proposalState.value = null
                // Clears unticked so a later proposal doesn't inherit this one's unticked ids.
                unticked.clear()
            }
        }
        ProposalCard(
            p = proposal,
            people = people,
            unchecked = unticked,
            hydrating = hydrating.value,
            onAdd = onPicked
        )
    }
}
