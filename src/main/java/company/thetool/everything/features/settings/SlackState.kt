package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// The Slack view's state read-backs and setters.

internal fun slackSyncing(state: MutableState<Boolean>): Boolean = state.value
internal fun setSlackSyncing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun slackDisconnecting(state: MutableState<Boolean>): Boolean = state.value
internal fun setSlackDisconnecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setSlackRulesOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setSlackStatus(state: MutableState<SJ?>, value: SJ?) {
    state.value = value
}
