package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import company.thetool.everything.nav.AppNav

/**
 * Draws the company row at a given index; index must be within items, or the lookup throws.
 */
internal class CompanyItemContent(
  private val items: List<InboxCompany>,
  private val nav: AppNav,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
    var dirty = changed
    if (changed and 6 == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    if (changed and 48 == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Skip only when scope and index both report unchanged (2 and 16) and the composer allows
    // skipping.
    if ((dirty and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
      }
      val company = items[index]
      composer.startReplaceGroup(-287900289)
      // Falls back to domain, then to "Unknown".
      val name = company.name ?: company.domain ?: "Unknown"
      // A company with no name shows its domain both as the name and as the detail.
      val detail = company.domain ?: ""
      val snippet = company.lastSnippet
      val channel = company.lastChannel
      val ts = company.lastMessageAt
      val avatar = rememberComposableLambda(-1073834813, true, CompanyAvatar(company), composer, 54)
      composer.startReplaceGroup(-1948941634)
      // Rebuild the click action only when nav or the company changes; otherwise the row keeps the
      // same action instance.
      val invalid = composer.changed(nav) or composer.changed(company)
      var action = composer.rememberedValue()
      if (invalid || action === Composer.Empty) {
        val result = CompanyAction(nav, company)
        composer.updateRememberedValue(result)
        action = result
      }
      composer.endReplaceGroup()
      EntityRow(name, detail, snippet, channel, ts, avatar, action as Function0<Unit>, composer, 196608)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
