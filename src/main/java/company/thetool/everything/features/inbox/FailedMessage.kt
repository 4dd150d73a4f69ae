package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

/** The load failure held in [failed]; null (or empty) means none. */
internal fun failedMessage(failed: MutableState<out String?>): String? = failed.value?.takeIf { it.isNotEmpty() }
