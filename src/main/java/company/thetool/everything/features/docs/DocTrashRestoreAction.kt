/*
 * Click handler that drops the item from the trash list at once, then restores it in scope.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DocTrashRestoreAction(
    private val scope: CoroutineScope,
    private val items: MutableState<List<DocTrashItem>?>,
    private val item: DocTrashItem,
    private val failure: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Filtering by id removes every entry with that id; a null list stays null.
        items.value = items.value?.filter { it.id != item.id }
        scope.launch { restoreTrashItem(item, items, failure) }
    }
}
