/*
 * Pairs a panel key with an optional composable that renders it.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

class ReportPanel(val key: String, val view: (@Composable () -> Unit)?)
