/*
 * Wraps socialThreadLambda13 as a one-argument function that receives a LazyListScope, holding the
 * post, model, scope, navigation, focus requester and thirteen untyped states and forwarding them
 * on each call.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope

@Suppress(names = ["NAME_SHADOWING"])
public class ThreadListContent(
  public val items: List<*>,
  public val flag: Boolean,
  public val post: SocialPost,
  public val firstState: MutableState<*>,
  public val secondState: MutableState<*>,
  public val thirdState: MutableState<*>,
  public val fourthState: MutableState<*>,
  public val context: Context,
  public val model: SocialFeedModel,
  public val fifthState: MutableState<*>,
  public val scope: CoroutineScope,
  public val sixthState: MutableState<*>,
  public val seventhState: MutableState<*>,
  public val eighthState: MutableState<*>,
  public val close: Function0<Unit>,
  public val nav: AppNav,
  public val ninthState: MutableState<*>,
  public val tenthState: MutableState<*>,
  public val eleventhState: MutableState<*>,
  public val focusRequester: FocusRequester,
  public val twelfthState: MutableState<*>,
  public val thirteenthState: MutableState<*>,
) : Function1<Any?, Any?> {
  /**
   * Every captured value is passed by position, so this order must match socialThreadLambda13's
   * parameters; an argument that is not a LazyListScope makes the cast throw ClassCastException,
   * and the call's result is returned as Any?.
   */
  public override fun invoke(p1: Any?): Any? =
      socialThreadLambda13(items, flag, post, firstState, secondState, thirdState, fourthState,
      context, model, fifthState, scope, sixthState, seventhState,
      eighthState, close, nav, ninthState, tenthState, eleventhState, focusRequester, twelfthState,
      thirteenthState, p1 as LazyListScope)
}
