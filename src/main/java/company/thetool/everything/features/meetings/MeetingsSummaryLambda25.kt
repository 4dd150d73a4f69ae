/*
 * Captures a whole summaryDocEditor call, including its callbacks and its nested content function,
 * and replays it when invoked with a Composer and an Int.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composer

class MeetingsSummaryLambda25(
    val title: String,
    val body: String,
    val selectedKeys: Set<*>,
    val onToggleKey: Function1<*, *>,
    val selectedIndex: Int?,
    val enabled: Boolean,
    val placeholder: String,
    val onTextChange: Function1<*, *>,
    val onConfirm: Function0<*>,
    val onDismiss: Function0<*>,
    val content: Function2<*, *, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Fields are forwarded in declaration order. The separate changed and changed1 Ints and
     * defaults come before the cast Composer, and the Int taken from p1 is passed last.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return summaryDocEditor(this.title, this.body, this.selectedKeys, this.onToggleKey, this.selectedIndex, this.enabled, this.placeholder, this.onTextChange, this.onConfirm, this.onDismiss, this.content, this.changed, this.changed1, this.defaults, p0 as Composer, p1 as Int)
    }
}
