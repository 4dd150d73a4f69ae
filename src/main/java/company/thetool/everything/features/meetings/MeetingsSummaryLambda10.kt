/*
 * Stores every argument of a meetingsSummaryItem call so that the call can be rerun later through
 * the plain two-argument function interface. Only a Composer and an Int are supplied when it is
 * invoked.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

class MeetingsSummaryLambda10(
    val title: String,
    val items: List<*>,
    val onItemClick: Function1<*, *>,
    val subtitle: String,
    val fontSize: Long,
    val fontWeight: FontWeight,
    val color: Long,
    val secondaryColor: Long,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both arguments are cast without a check. A first argument that is not a Composer, or a
     * second that is not an Int, throws instead of reaching meetingsSummaryItem.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return meetingsSummaryItem(this.title, this.items, this.onItemClick, this.subtitle, this.fontSize, this.fontWeight, this.color, this.secondaryColor, this.modifier, this.changed, this.defaults, p0 as Composer, p1 as Int)
    }
}
