/*
 * Bundles the arguments of recordCardsContent into an object that can be called as a Compose
 * content function taking a Composer and an Int.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlinx.serialization.json.JsonObject

class RecordCardsContentLambda(
    val items: List<JsonObject>,
    val otherItems: List<*>,
    val expanded: Boolean,
    val onToggle: Function0<Unit>,
    val onEdit: Function1<JsonObject, Unit>,
    val onDelete: Function1<JsonObject, Unit>,
    val onOpen: Function1<JsonObject, Unit>,
    val changedFlags: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changed: Int): Any? {
        // Both the stored changedFlags and the changed value from this call are forwarded.
        return recordCardsContent(items, otherItems, expanded, onToggle, onEdit, onDelete, onOpen, changedFlags, composer, changed)
    }
}
