/*
 * Picks the meetings screen content for the selected tab and gives each tab the store and the
 * bottom inset taken from the scaffold padding.
 */
package company.thetool.everything.features.meetings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal class MeetingsScreenTabContent(
    private val padding: PaddingValues,
    private val store: MeetingsStore,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, tab: MeetingsStore.Tab) {
        // Every tab receives this same bottom inset as a Dp value, while the rest of the padding
        // is not passed on.
        val bottom = padding.calculateBottomPadding()
        when (tab) {
            MeetingsStore.Tab.Calendar -> MeetingsCalendarTab(store, bottom)
            MeetingsStore.Tab.Agenda -> MeetingsAgendaTab(store, bottom)
            MeetingsStore.Tab.Recordings -> MeetingsRecordingsTab(store, bottom)
            MeetingsStore.Tab.MeetingTypes -> MeetingsTypesTab(store, bottom)
        }
    }
}
