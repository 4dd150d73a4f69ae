/*
 * Adapts openPerson into a one-argument callback over a comment, so a list can pass the tapped
 * comment while close, nav, the known-people map and context stay captured.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav

@Suppress(names = ["NAME_SHADOWING"])
internal class OpenPersonReference(
  internal val close: Function0<Unit>,
  internal val nav: AppNav,
  internal val known: MutableState<Map<String, String>>,
  internal val context: Context,
) : Function1<SocialComment, Unit> {
  public override fun invoke(ref: SocialComment) {
    openPerson(profileDiary = close, openIntent = nav, knownPeople = known, context = context, comment = ref)
  }
}
