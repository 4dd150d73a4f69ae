/*
 * Keeps fixed composable lambdas as fields of one singleton object, so each is built once and
 * callers reuse the same instance. Most take LazyItemScope as receiver, which fits them to
 * lazy-list item content. One takes no receiver, one takes RowScope and two take a String. Two
 * bodies are written here, an empty-result message and a gap; the rest refer to lambdas defined
 * elsewhere.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Type

object ComposableSingletonsContractsListScreen {

  @JvmField
  internal val lambda_1: @Composable LazyItemScope.() -> Unit =
      ContractsListScreenLambda1

  @JvmField
  internal val lambda_2: @Composable LazyItemScope.() -> Unit =
      ContractsListScreenLambda2

  @JvmField
  internal val lambda_3: @Composable LazyItemScope.() -> Unit =
      ContractsListScreenLambda3

  @JvmField
  internal val lambda_4: @Composable LazyItemScope.() -> Unit =
      @Composable
      {
        // Full width with zero horizontal padding lets TextAlign.Center centre the message across
        // the whole row, and 28.dp vertical padding separates it from the items around it.
        Text(
          text = "No contracts match.", modifier = Modifier
                .fillMaxWidth().padding(horizontal = 0
                .dp, vertical = 28.dp)
              , textAlign = TextAlign.Center,
          style = Type.secondary
        )
      }

  @JvmField
  internal val lambda_5: @Composable LazyItemScope.() -> Unit =
      @Composable
      {
        // A fixed 20.dp blank item that spaces the list with no content of its own.
        Spacer(Modifier.height(height = 20.dp))
      }

  @JvmField
  internal val lambda_6: @Composable LazyItemScope.() -> Unit =
      ContractsListScreenLambda6

  @JvmField
  internal val lambda_7: @Composable LazyItemScope.() -> Unit =
      ContractsListScreenLambda7

  @JvmField
  internal val lambda_8: @Composable LazyItemScope.() -> Unit =
      ContractsListScreenLambda8

  @JvmField
  internal val lambda_9: @Composable () -> Unit =
      ContractsListScreenLambda9

  @JvmField
  internal val lambda_10: @Composable LazyItemScope.() -> Unit =
      ContractsListScreenLambda10

  @JvmField
  internal val lambda_11: @Composable RowScope.() -> Unit =
      ContractsListScreenLambda11

  /**
   * Unlike the item lambdas, lambda_12 and lambda_13 take a String argument, so the caller
   * supplies it at each call.
   */
  @JvmField
  internal val lambda_12: @Composable (String) -> Unit =
      ContractsListScreenLambda12

  @JvmField
  internal val lambda_13: @Composable (String) -> Unit =
      ContractsListScreenLambda13
}
