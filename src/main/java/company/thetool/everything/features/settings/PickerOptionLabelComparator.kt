/*
 * Orders picker options by comparing their labels with compareValues.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.PickerOption

class PickerOptionLabelComparator<T> : Comparator<PickerOption> {
    override fun compare(a: PickerOption, b: PickerOption) = compareValues(a.label, b.label)
}
