/*
 * Opens the reactor's profile URL through openWeb when invoked; a null profileUrl makes it return
 * without doing anything.
 */
package company.thetool.everything.features.social

import android.content.Context
import company.thetool.everything.features.inbox.openWeb

@Suppress(names = ["NAME_SHADOWING"])
internal class OpenProfileAction(
  internal val reactor: SocialReactor,
  internal val context: Context,
) : Function0<Unit> {
  public override fun invoke() {
    val url = reactor.profileUrl ?: return
    openWeb(context = context, url = url)
  }
}
