package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable

object ComposableSingletonsEntryKt {
  /**
   * One shared instance, so recomposition never receives a new lambda.
   */
  val `lambda-1`: @Composable () -> Unit = { SequencesScreen() }
}
