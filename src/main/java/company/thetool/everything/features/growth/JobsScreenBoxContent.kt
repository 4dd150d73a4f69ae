/*
 * Renders the jobs screen body as one lazily built list below a title row. Which rows appear
 * depends on shared states: while the board data is null a skeleton placeholder shows, the
 * "resumes" and "search" tabs hand off to their own builders, and any other tab lists jobs. Job
 * rows are narrowed by the status filter and search text, then grouped under status headers.
 * Tapping a row opens its apply link, and its menu action writes the job into menuFor.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageBarSwitcher

@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
internal fun BoxScope.JobsScreenBoxContent(
    contentPadding: PaddingValues,
    pageSwitcher: PageBarSwitcher?,
    nav: AppNav,
    data: MutableState<JobsData?>,
    tab: MutableState<String>,
    editingBase: MutableState<Boolean>,
    resumeMenu: MutableState<SJ?>,
    searching: MutableState<Boolean>,
    search: MutableState<String>,
    adding: MutableState<Boolean>,
    statusFilter: MutableState<String?>,
    menuFor: MutableState<JobItem?>,
) {
    // Read once so every branch below works from the same board snapshot.
    val d = data.value
    // Extra bottom padding keeps the last rows clear of the bottom bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = contentPadding.calculateTopPadding(),
            bottom = contentPadding.calculateBottomPadding() + 120.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title row comes first in every branch, under a fixed key.
        item(key = "title") { JobsScreenTitleItem(pageSwitcher)(this) }
        when {
            d == null -> item(key = "skel") { JobsScreenSkeletonCards() }
            tab.value == "resumes" -> resumes(
                data = d,
                onAdd = { editingBase.value = true },
                onSelect = { resumeMenu.value = it },
                onOpen = { nav.open(it) },
            )
            // Only reached when the board is loaded, so the state is handed on typed as holding a
            // board.
            tab.value == "search" -> item(key = "search") { @Suppress("UNCHECKED_CAST") JobsScreenJobSearchItem(d, data as MutableState<JobsData>)(this) }
            else -> {
                // The field edits search, which the job filter below reads.
                if (searching.value) item(key = "searchfield") { JobsScreenSearchItem(search)(this) }
                if (d.jobs.isEmpty()) {
                    // Shown only when the board has no jobs at all, before any filtering.
                    item(key = "empty") { emptyState(onAdd = { adding.value = true }) }
                } else {
                    item(key = "chips") { statusChips(data = d, statusFilter = statusFilter) }
                    // Trimmed and lowercased, so "  Kotlin " matches a title "Senior kotlin dev";
                    // an empty query keeps every job.
                    val q = search.value.trim().lowercase()
                    // A job passes when no status filter is set or its status equals it, and the
                    // query appears in its title, company and location joined by spaces; a null
                    // location counts as empty.
                    val filtered = d.jobs.filter { j ->
                        (statusFilter.value == null || j.status == statusFilter.value) &&
                            (
                                q.isEmpty() || "${j.title} ${j.company} ${j.location.orEmpty()}"
                                    .lowercase().contains(q)
                                )
                    }
                    // Example: with board statuses saved and applied, and filtered jobs in
                    // applied, offer and offer, the groups are applied, then a gray offer group.
                    // Saved is dropped because it has no jobs. Extra statuses are deduplicated and
                    // sorted after the board's own order.
                    val knownStatuses = d.statuses.map { it.value }.toSet()
                    // Statuses used by jobs but missing from the board's list are appended in gray.
                    val groups =
                        (
                            d.statuses +
                                filtered.map { it.status }.filter { it !in knownStatuses }
                                    .distinct().sorted()
                                    .map { JobStatus(value = it, label = JobItem.pretty(it), color = "gray") }
                            ).map { s -> s to filtered.filter { it.status == s.value } }
                            .filter { gActive -> gActive.second.isNotEmpty() }
                    // The board has jobs, but the filter and query left none.
                    if (groups.isEmpty()) item(key = "nomatch") { JobsScreenEmptyJobs() }
                    groups.forEach { g ->
                        val gStatus = g.first
                        val gJobs = g.second
                        // The "h-" prefix keeps header keys apart from job-id row keys, since lazy
                        // list keys must be unique.
                        item(key = "h-${gStatus.value}") { JobStatusHeader(s = gStatus, jobs = gJobs) }
                        // Rows are keyed by job id, so each row keeps its identity as filtering
                        // changes the list.
                        items(
                            count = gJobs.size,
                            key = { idx -> gJobs[idx].id },
                        ) { idx ->
                            val job = gJobs[idx]
                            // A click does nothing when applyUrl is null or empty.
                            JobRow(
                                job = job,
                                modifier = Modifier.padding(horizontal = Metrics.gutter),
                                onMenu = SetMenuForJob(job, menuFor),
                                onClick = {
                                    if (!job.applyUrl.isNullOrEmpty()) nav.openExternalUrl(job.applyUrl)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
