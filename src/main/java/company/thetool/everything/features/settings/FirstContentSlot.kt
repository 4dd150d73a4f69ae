/*
 * Composable that renders its content lambda unchanged and adds no layout or state.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable

@Composable
internal fun FirstContentSlot(content: @Composable () -> Unit) { content() }
