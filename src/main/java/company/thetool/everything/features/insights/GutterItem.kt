/*
 * Builds a lazy-list item that switches between an analytics and a visitors section and links to
 * the website-tracking settings. The caller owns both states: a tab tap writes tab.value, which
 * recomposes the item and swaps the section, and the current reload tick is passed to whichever
 * section is shown.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.EverythingApp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

// Tab switcher with a link to the tracking settings, followed by the selected section.
internal fun gutterItem(
  nav: AppNav,
  tab: MutableState<String>,
  reloadTick: MutableIntState,
): @Composable LazyItemScope.() -> Unit = {
    Gutter(Modifier.padding(top = 8.dp), 18.dp) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the tabs all the width left over after the settings link, so the link
        // sits at the row's end.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
          // Keys must match the check below: only "analytics" shows the analytics section, and any
          // other value, including "visitors", falls through to the visitors section.
          listOf("analytics" to "Analytics", "visitors" to "Visitors").forEach { (k, label) ->
            val on = tab.value == k
            // The tab state is set before the preference write, and runCatching swallows any
            // failure of that write, so the switch still takes effect when saving fails.
            Box(
              Modifier.height(36.dp).clip(capsule).background(if (on) Palette.tabActive else Color.Transparent)
                .tap { Haptic.selection(); tab.value = k; runCatching { EverythingApp.prefs.edit().putString("page-tab:website-visitors", k).apply() } }
                .padding(horizontal = 16.dp), contentAlignment = Alignment.Center,
            ) { Text(label, style = Type.sans(16.sp, if (on) FontWeight.Medium else FontWeight.Normal, if (on) Palette.ink else Palette.ink.copy(alpha = 0.5f))) }
          }
        }
        Text("Settings →", Modifier.tap { nav.open("/settings?tab=website-tracking") }, style = Type.sans(14.sp, color = Palette.secondary))
      }
      if (tab.value == "analytics") WebsiteAnalyticsSection(reloadTick.intValue)
      else WebsiteVisitorsSection(reloadTick.intValue)
    }
}
