/*
 * Groups twelve fixed dp constants in a singleton; each is read by name, and nothing is computed
 * or mutable.
 */
package company.thetool.everything.features.meetings

import androidx.compose.ui.unit.dp

/** Fixed column widths (dp) for the meetings table. */
object MeetingColumnWidths {
    val check = 40.dp
    val thumb = 88.dp
    /**
     * The title column is the widest, at 244 dp.
     */
    val title = 244.dp
    val category = 130.dp
    val type = 110.dp
    val date = 100.dp
    val duration = 90.dp
    val conf = 140.dp
    val owner = 150.dp
    val people = 130.dp
    val companies = 110.dp
    val talk = 130.dp
}
