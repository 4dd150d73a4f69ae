/*
 * Exposes SequencesScreen as a stored composable lambda that takes no arguments.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable

object SequencesEntry {
  val screen: @Composable () -> Unit = { SequencesScreen() }
}
