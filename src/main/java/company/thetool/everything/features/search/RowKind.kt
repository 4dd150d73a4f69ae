/*
 * Wraps five kinds of search row data in one sealed type, so an exhaustive when over RowKind must
 * handle each case.
 */
package company.thetool.everything.features.search

internal sealed interface RowKind {
    data class Action(val a: SearchAction) : RowKind
    data class Recent(val e: SearchRecents.Entry) : RowKind
    data class PageRow(val p: SearchPage) : RowKind
    data class MeetingRow(val m: SearchData.Meeting) : RowKind
    data class Result(val r: SearchResult) : RowKind
}
