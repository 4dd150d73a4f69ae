package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Suppress(names = ["NAME_SHADOWING"])
public class ThreadTextHandler(
  public val scope: CoroutineScope,
  public val firstState: MutableState<*>,
  public val secondState: MutableState<*>,
  public val flag: Boolean,
  public val model: SocialFeedModel,
  public val post: SocialPost,
  public val thirdState: MutableState<*>,
  public val fourthState: MutableState<*>,
  public val fifthState: MutableState<*>,
  public val sixthState: MutableState<*>,
  public val seventhState: MutableState<*>,
  public val eighthState: MutableState<*>,
  public val ninthState: MutableState<*>,
) : Function1<Any?, Any?> {
  /**
   * The argument must be a String, or the cast throws. All captured values are passed by position,
   * so their order must match sendThreadComment's parameters.
   */
  public override fun invoke(text: Any?): Any? = sendThreadComment(scope, firstState, secondState,
      flag, model, post, thirdState, fourthState, fifthState, sixthState, seventhState,
      eighthState, ninthState, text as String)
}
