/*
 * Entry point that hands a directory reload for the given kind to entityDirectoryReload.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Passes each argument unchanged, in the same order, so that call works on the caller's own state
 * holders.
 */
internal suspend fun reloadEntities(
    kind: DirectoryKind,
    search: MutableState<String>,
    people: MutableState<List<InboxPerson>>,
    total: MutableIntState,
    reachedEnd: MutableState<Boolean>,
    companies: MutableState<List<InboxCompany>>,
    pageState: MutableIntState,
    failed: MutableState<String>,
) = entityDirectoryReload(kind, search, people, total, reachedEnd, companies, pageState, failed)
