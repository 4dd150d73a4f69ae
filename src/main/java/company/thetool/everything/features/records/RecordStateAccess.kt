package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The sheets read and write their remembered states through these named accessors.

internal fun <T> readCompany(state: State<T>): T = state.value
internal fun <T> readDue(state: State<T>): T = state.value
internal fun <T> readEmail(state: State<T>): T = state.value
internal fun <T> readHasDue(state: State<T>): T = state.value
internal fun <T> readLinkedin(state: State<T>): T = state.value
internal fun <T> readNotes(state: State<T>): T = state.value
internal fun <T> readPhone(state: State<T>): T = state.value
internal fun <T> readShowHidden(state: State<T>): T = state.value
internal fun <T> readTab(state: State<T>): T = state.value
internal fun <T> readTitle(state: State<T>): T = state.value
internal fun <T> readType(state: State<T>): T = state.value
internal fun <T> readTypeOpen(state: State<T>): T = state.value
internal fun <T> writeCompany(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeEditingEducation(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeEditingExperience(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeEmail(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeLinkedin(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeNotes(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writePhone(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeSaving(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeSheet(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowHidden(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeText(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeTitle(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeType(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeTypeOpen(state: MutableState<T>, value: T) { state.value = value }

/** Shows or hides a menu held in [menu]. */
internal fun setMenuVisible(menu: MutableState<Boolean>, visible: Boolean) { menu.value = visible }

/** An error toast with this failure's message, or [fallback] when it has none. */
internal fun Throwable.toastError(fallback: String) { Toasts.error(message?.takeIf { it.isNotBlank() } ?: fallback) }

/** Saves one company overview field (a null value clears it). */
internal fun companyOverviewSave(scope: CoroutineScope, model: RecordDetailModel, key: String, value: Any?) =
    scope.saveCompanyProperty(model, key, value)

/** Saves one company property from a control on the company page. */
internal fun CoroutineScope.saveCompanyProperty(model: RecordDetailModel, key: String, value: Any?) {
    launch { model.saveMany(mapOf(key to value)) }
}

/** Saves one person property from a control on the person page. */
internal fun CoroutineScope.savePersonProperty(model: RecordDetailModel, key: String, value: Any?) {
    launch { model.save(key, value) }
}
