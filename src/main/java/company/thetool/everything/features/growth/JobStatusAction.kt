package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Builds the click action that moves [item] to [status]. */
internal fun jobStatusAction(
    item: JobItem,
    status: JobStatus,
    menuState: MutableState<JobItem?>,
    scope: CoroutineScope,
    dataState: MutableState<JobsData?>,
): () -> Unit = { runJobStatusAction(item, status, menuState, scope, dataState) }
