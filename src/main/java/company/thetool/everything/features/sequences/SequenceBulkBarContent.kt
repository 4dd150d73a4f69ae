/*
 * Renders the bulk bar by handing the detail model straight to SeqBulkBar.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable

@Composable
internal fun SequenceBulkBarContent(model: SeqDetailModel) {
    SeqBulkBar(model)
}
