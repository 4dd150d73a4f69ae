/*
 * Starts the model's load with true once, when this composable first enters composition.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun loadGoals(model: GoalsModel) {
  LaunchedEffect(Unit) {
    model.load(true)
  }
}
