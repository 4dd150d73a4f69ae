/*
 * Keeps every argument of one popup picker call, including the expanded flag, dismiss callback and
 * panel placement, so that a later call with a composer and an integer flag can pass them
 * unchanged, together with those two values, to PickerKt.restartPopupPicker and return its result.
 */
package company.thetool.everything.ui.kit

import androidx.compose.runtime.Composer

class PopupPickerRestart(
    @JvmField val expanded: Boolean,
    @JvmField val onDismissRequest: Function0<*>,
    @JvmField val options: List<*>,
    @JvmField val selection: Set<*>,
    @JvmField val enabled: Boolean,
    @JvmField val title: String,
    @JvmField val initial: Boolean?,
    @JvmField val placement: PanelPlacement,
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
        // Unlike PickerFieldRestart, initial may be null here and is passed on as is; the
        // unchecked casts of composer and flags throw ClassCastException for any other types.
        return PickerKt.restartPopupPicker(expanded, onDismissRequest, options, selection, enabled, title, initial, placement, onValueChange, onSearch, onSelect, header, onCancel, onConfirm, footer, changed, changed1, defaults, composer as Composer, flags as Int)
    }
}
