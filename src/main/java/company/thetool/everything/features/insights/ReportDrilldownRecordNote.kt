package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

/** Notes that only the first 500 records are shown, out of the report's record count. */
@Composable
internal fun ReportDrilldownRecordNote(data: J) {
    // The 500 is fixed in the text; only the total comes from record_count.
    InsightNote("Showing the first 500 of ${data.get("record_count").getInt()}. Narrow the period to see the rest.")
}
