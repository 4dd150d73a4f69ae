/*
 * Renders the bar above the reddit results: a search pill that holds an icon, a text field and an
 * optional clear button, with a filter button beside it. Both controls read and write the shared
 * model, and loads run in the caller's scope: SocialRedditLoader(model).load() on submit,
 * loadSubreddits on clear. The filter button only sets filtersOpen to true and leaves showing the
 * filters to the caller. filterCount sets the filter button's colors and its badge.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

// Search bar + filter trigger above reddit results.
@Composable
internal fun LazyItemScope.SocialRedditHeader(
    model: SocialRedditModel,
    scope: CoroutineScope,
    filtersOpen: MutableState<Boolean>,
) {
    // The outer row is inset by the gutter on the sides only, with 8dp between the search pill and
    // the filter button.
    Row(
        modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the pill all the width left after the filter button takes its natural
        // width. Both are 38dp tall, so they line up. Padding comes after searchPill, so the 12dp
        // inset sits inside whatever searchPill draws.
        Row(
            modifier = Modifier.weight(1f).height(38.dp).searchPill().padding(horizontal = 12.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The half-alpha tint keeps the search icon muted next to the typed text.
            IconView(Icon.search, 14.dp, tint = Palette.ink.copy(alpha = 0.5f))
            // Typing only changes query; the search key copies query into submitted before
            // loading the model, so a search runs only on explicit submit.
            PlainField(
                value = model.query,
                onValueChange = { model.query = it },
                placeholder = "Search posts...",
                modifier = Modifier.weight(1f),
                textStyle = Type.sans(15.sp, color = Palette.ink),
                imeAction = ImeAction.Search,
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
                onImeAction = { model.submitted = model.query; scope.launch { SocialRedditLoader(model).load() } },
            )
            // The clear button appears only while query has text. Tapping it empties both query
            // and submitted and loads the followed subreddits again.
            if (model.query.isNotEmpty()) Box(
                modifier = Modifier.size(24.dp).tap { model.query = ""; model.submitted = ""; scope.launch { loadSubreddits(model) } },
                contentAlignment = Alignment.Center,
            ) { IconView(Icon.x, 12.dp, tint = Palette.ink.copy(alpha = 0.5f)) }
        }
        // active is true from one filter up. With filterCount 2 the button turns ink-colored and
        // shows "2". With 0 it keeps the field color and shows no number.
        val active = model.filterCount > 0
        // clip comes before background, so the fill is drawn in the 14dp continuous shape. The tap
        // only ever sets filtersOpen to true and never back to false.
        Row(
            modifier = Modifier
                .height(38.dp)
                .clip(ContinuousShape(14.dp))
                .background(if (active) Palette.ink else Palette.field)
                .tap { filtersOpen.value = true }
                .padding(horizontal = 12.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The icon tint flips with the background so it stays readable in both states.
            IconView(Icon.sliders, 14.dp, tint = if (active) Palette.onInk else Palette.ink)
            // The count text is drawn only while active, so a count of zero never shows.
            if (active) Text(model.filterCount.toString(), style = Type.sans(12.sp, FontWeight.SemiBold, Palette.onInk))
        }
    }
}
