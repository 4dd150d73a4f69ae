/*
 * Builds the brief page as a pull-to-refresh lazy list whose rows are picked from the store's
 * current state each time it composes. The same noting, editing and openSwipe states are handed to
 * several rows, so a row that writes one of them affects the others. With scoped set, only the
 * hero, the scoped row and the footer appear. Otherwise the daily sections follow, and most show
 * only when their store data is non-empty.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.PullRefresh
import java.time.Instant

internal class BriefPageContent(
	private val store: BriefStore,
	private val greeting: String,
	private val historyOpen: MutableState<Boolean>,
	private val scoped: String?,
	private val noting: MutableState<NoteRequest?>,
	private val editing: MutableState<EditRequest?>,
	private val now: MutableState<Instant>,
	private val openSwipe: MutableState<String?>,
) {
  @Composable public operator fun invoke(pageScope: BoxScope, padding: PaddingValues) {
    val store = this.store
    val greeting = this.greeting
    val historyOpen = this.historyOpen
    val scoped = this.scoped
    val noting = this.noting
    val editing = this.editing
    val now = this.now
    val openSwipe = this.openSwipe
    // Pulling down calls refreshBrief with this store; the spinner is pushed down by the caller's
    // top inset so it is not hidden under it.
    PullRefresh(
      onRefresh = {
        refreshBrief(store)
      },
      indicatorOffset = padding.calculateTopPadding(),
    ) {
      // The list ends 48dp past the caller's bottom inset, so the footer can scroll clear of it.
      LazyColumn(modifier = Modifier.Companion.fillMaxWidth(), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 48.dp)) {

        item(key = "hero") { 
          BriefHeroItem(
            store = store,
            defaultGreeting = greeting,
            historyOpen = historyOpen,
            noting = noting,
            editing = editing
          )
        }
        if (scoped != null) {
          // Putting the scoped value in the key gives each scope its own item key, so switching
          // scope makes a new item instead of reusing the old one's remembered state.
          item(key = "scoped:" + scoped) { 
            ScopedContentItem(scoped = scoped)
          }
        } else {
          item(key = "setup") { 
            BriefSetupItem()
          }
          item(key = "firstGoal") { 
            BriefFirstGoalItem()
          }
          item(key = "day") { 
            YourDayItem(
              store = store,
              now = now,
              noting = noting,
              editing = editing
            )
          }
          // While the store is not loaded, the skeleton shows, and any section below whose data is
          // already non-empty can show beside it.
          if (!store.loaded) {
            item(key = "sectionsSkeleton") { 
              SectionsSkeleton()
            }
          }
          if (store.openTodos.isNotEmpty()) {
            item(key = "todos") { 
              TopTodosItem(
                store = store,
                openSwipe = openSwipe,
                noting = noting,
                editing = editing
              )
            }
          }
          if (store.payload.moving.isNotEmpty()) {
            item(key = "moving") { 
              MovingItem(
                store = store,
                noting = noting,
                editing = editing
              )
            }
          }
          if (store.payload.push.isNotEmpty()) {
            item(key = "push") { 
              PushItem(
                store = store,
                noting = noting,
                editing = editing
              )
            }
          }
          if (store.payload.actions.isNotEmpty()) {
            item(key = "actions") { 
              // NeedsNodItem, WeekItem and WaitingOnYouItem are built as objects and drawn through
              // Content() inside with, each time their item composes.
              with(NeedsNodItem(store = store, openSwipe = openSwipe)) { Content() }
            }
          }
          if (store.payload.week.isNotEmpty()) {
            item(key = "week") { 
              with(WeekItem(store = store, noting = noting, editing = editing)) { Content() }
            }
          }
          // Unlike the sections above, this row is added with no emptiness check.
          item(key = "waiting") { 
            with(WaitingOnYouItem(store = store, openSwipe = openSwipe)) { Content() }
          }
          // The empty message needs loading to be finished, so an empty store before load shows
          // the skeleton rather than this.
          if (store.loaded && !store.hasAnything) {
            item(key = "nothing") { 
              BriefNothingItem()
            }
          }
        }
        // The footer is added in both the scoped and unscoped layouts.
        item(key = "footer") { 
          FooterItem(store = store)
        }
      }
    }
  }
}
