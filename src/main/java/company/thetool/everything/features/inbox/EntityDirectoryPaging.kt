package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Page 0 of the people or companies directory for [search], with its total; a page shorter than 50
 * rows is the last. A failure is kept in [failed] ("" when none) and leaves the rows shown.
 */
internal suspend fun entityDirectoryReload(
    kind: DirectoryKind,
    search: MutableState<String>,
    people: MutableState<List<InboxPerson>>,
    total: MutableIntState,
    reachedEnd: MutableState<Boolean>,
    companies: MutableState<List<InboxCompany>>,
    pageState: MutableIntState,
    failed: MutableState<String>,
) {
    try {
        val size = if (kind == DirectoryKind.People) {
            val (rows, count) = InboxService.people(0, search.value)
            people.value = rows; total.intValue = count; rows.size
        } else {
            val (rows, count) = InboxService.companies(0, search.value)
            companies.value = rows; total.intValue = count; rows.size
        }
        reachedEnd.value = size < 50
        pageState.intValue = 0
        failed.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed.value = e.message ?: "Couldn't load the directory"
    }
}

/**
 * Appends the directory's next page. The end flag doubles as the in-flight guard; a failed fetch
 * clears it so the next scroll asks again.
 */
internal suspend fun entityDirectoryLoadMore(
    kind: DirectoryKind,
    reachedEnd: MutableState<Boolean>,
    pageState: MutableIntState,
    search: MutableState<String>,
    people: MutableState<List<InboxPerson>>,
    companies: MutableState<List<InboxCompany>>,
) {
    if (reachedEnd.value) return
    reachedEnd.value = true
    val next = pageState.intValue + 1
    val size = runCatching {
        if (kind == DirectoryKind.People) InboxService.people(next, search.value).first.also { people.value = people.value + it }.size
        else InboxService.companies(next, search.value).first.also { companies.value = companies.value + it }.size
    }.getOrElse { reachedEnd.value = false; return }
    pageState.intValue = next
    reachedEnd.value = size < 50
}
