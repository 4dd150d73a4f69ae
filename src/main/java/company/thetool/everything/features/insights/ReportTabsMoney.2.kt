package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * Returns the value current at call time, so read it during composition to have changes recompose
 * the caller.
 */
private fun reportCallsTabLambda3(state: MutableState<String>): String = state.value

private fun reportCallsTabLambda6(state: MutableState<String>): String = state.value

/**
 * Writing value makes Compose recompose every scope that read this state; setting the same Boolean
 * again does not trigger recomposition.
 */
private fun reportCallsTabLambda10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun reportCallsTabLambda9(state: MutableState<Boolean>): Boolean = state.value

private fun reportCallsTabLambda12(state: MutableState<String>): String = state.value

private fun reportCallsTabLambda15(state: MutableState<List<CallRecord>>): List<CallRecord> = state.value

private fun reportCallsTabLambda18(state: MutableState<Boolean>): Boolean = state.value

private fun reportCallsTabLambda19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun SummaryStat(label: String, value: Double, supplement: (@Composable () -> Unit)? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, style = Type.sans(12.sp, color = Palette.secondary))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                InsightFormat.count(value),
                style = Type.sans(24.sp, weight = FontWeight.SemiBold, color = Palette.ink),
            )
            // When supplement is null only the number is drawn, and spacedBy puts its 6.dp only
            // between children, so no gap trails the number.
            supplement?.invoke()
        }
    }
}
