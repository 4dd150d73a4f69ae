/*
 * Renders the admin tooling page as one lazy list: a title item, then exactly one state item
 * chosen from the shared MutableState flags, or the report for the current tab. The class is
 * itself a composable lambda over BoxScope, so it can be passed wherever such content is expected,
 * though it never uses the scope. The state holders are only read here, so whatever updates them
 * drives recomposition.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.Palette

internal class AdminScreenContent(
  private val padding: PaddingValues,
  private val switcher: PageBarSwitcher,
  private val nav: AppNav,
  private val data: MutableState<JsonNode?>,
  private val forbidden: MutableState<Boolean>,
  private val isStaff: MutableState<Boolean>,
  private val failed: MutableState<Boolean>,
  private val loading: MutableState<Boolean>,
  private val tab: MutableState<String>,
): @Composable (androidx.compose.foundation.layout.BoxScope) -> Unit {
  @Composable
 override fun invoke(pullRefreshScope: androidx.compose.foundation.layout.BoxScope) {
  // Bottom padding adds 120.dp to the inset. For example, a 48.dp inset becomes 168.dp, so the
  // last item can scroll that far past the inset.
  LazyColumn(Modifier.fillMaxWidth().background(Palette.ground), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 120.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    item("title") { PageTitle("Tooling", switcher) }
    // Read once so the null check and the report branch see the same value. The smart cast then
    // lets j reach adminReport as non-null.
    val j = data.value
    // Branch order sets precedence: forbidden beats failed, and failed beats loading or missing
    // data.
    when {
      // A forbidden staff session gets an authenticator prompt. The route passes next=%2Fadmin,
      // which is /admin in URL encoding.
      forbidden.value && isStaff.value -> item("mfa") { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) { AdminNote("Verify it's you", "Staff reports need this session confirmed with your authenticator code."); GlassCapsuleButton("Enter code", Icon.lock, Palette.ink, onClick = { nav.open("/settings?tab=security&mfa=challenge&next=%2Fadmin") }) } }
      // Forbidden non-staff users get only a note with no action.
      forbidden.value -> item("staff") { AdminNote("Staff only", "Tooling reports are limited to Acme staff accounts.") }
      // A failed fetch gets its own state instead of the loading skeleton.
      failed.value -> item("failed") { AdminNote("Couldn't load just now", "Pull down or switch away and back to retry. If it persists, check the server logs for admin.fetch.failed.") }
      // The skeleton also shows while loading with old data present, so stale reports are hidden
      // during a reload.
      j == null || loading.value -> item("skeleton") { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { repeat(4) { Box(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(14.dp)).background(Palette.mist.copy(alpha = 0.6f))) } } }
      else -> adminReport(this, tab.value, j)
    }
  }
  }
}
