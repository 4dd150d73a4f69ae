/*
 * Draws one pill per FORM_FIELDS entry; tapping a selected key removes it, while tapping an
 * unselected key adds it and rebuilds the list.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MtgFieldPills(fields: MutableState<List<String>>) {
    FORM_FIELDS.forEach { (key, label) ->
        MtgChoicePill(label, fields.value.contains(key), onClick = {
            val list =
                if (fields.value.contains(key)) fields.value - key
                else FORM_FIELDS.map { it.first }.filter { it in fields.value || it == key }
            fields.value = list
        })
    }
}
