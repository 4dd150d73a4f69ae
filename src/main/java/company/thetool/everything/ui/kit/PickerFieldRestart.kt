/*
 * Keeps every argument of one picker field call as a field, so that a later call with a composer
 * and an integer flag can pass them all, in the same order, to PickerKt.restartPickerField and
 * return its result.
 */
package company.thetool.everything.ui.kit

import androidx.compose.runtime.Composer

class PickerFieldRestart(
    @JvmField val options: List<*>,
    @JvmField val selection: Set<*>,
    @JvmField val enabled: Boolean,
    @JvmField val title: String,
    @JvmField val initial: Boolean,
    @JvmField val onValueChange: Function1<*, *>,
    @JvmField val onSearch: Function1<*, *>,
    @JvmField val onSelect: Function2<*, *, *>,
    @JvmField val header: Function2<*, *, *>,
    @JvmField val onCancel: Function1<*, *>,
    @JvmField val onConfirm: Function1<*, *>,
    @JvmField val footer: Function2<*, *, *>,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val defaults: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, flags: Any?): Any? {
        // Both parameters are cast without checks, so anything other than a Composer and an Int
        // throws ClassCastException before the delegate runs.
        return PickerKt.restartPickerField(options, selection, enabled, title, initial, onValueChange, onSearch, onSelect, header, onCancel, onConfirm, footer, changed, changed1, defaults, composer as Composer, flags as Int)
    }
}
