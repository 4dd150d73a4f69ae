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
 * Draws the person row at a given index; index must be within items, or the lookup throws.
 */
internal class PersonItemContent(
  private val items: List<InboxPerson>,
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
    // If the caller left the scope bits unset, compare scope now: 4 marks it changed, 2 marks it
    // unchanged.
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
      val person = items[index]
      composer.startReplaceGroup(-288866807)
      // Falls back to email, then to "Unknown", so a row always has a name.
      val name = person.name ?: person.email ?: "Unknown"
      // Example: "Engineer" and "Acme" give "Engineer at Acme"; one null gives just the other;
      // both null give "".
      val detail = listOfNotNull(person.jobTitle, person.companyName).joinToString(" at ")
      val snippet = person.lastSnippet
      val channel = person.lastChannel
      val ts = person.lastMessageAt
      val avatar = rememberComposableLambda(1231560378, true, PersonAvatar(person), composer, 54)
      composer.startReplaceGroup(-1948969247)
      // Rebuild the click action only when nav or the person changes; otherwise the row keeps the
      // same action instance.
      val invalid = composer.changed(nav) or composer.changed(person)
      var action = composer.rememberedValue()
      if (invalid || action === Composer.Empty) {
        val result = PersonAction(nav, person)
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
