package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Composable content for one page's box that draws an overlay for every field placed on that page.
 * The field list, the stored value for each field, the zone flag and the page scale are passed to
 * FieldOverlay. Each overlay gets a callback that opens the fill sheet by setting the shared
 * sheet-open state to true. Composition is skipped only when neither the page nor the scale
 * changed.
 */
internal class PageFieldOverlays(private val fieldsDelegate: MutableState<List<TField>>, private val values: SnapshotStateMap<String, String>, private val isZone: Boolean, private val sheetOpenDelegate: MutableState<Boolean>) : (BoxScope, Int, Float, Composer, Int) -> Unit {
    override fun invoke(p1: BoxScope, p2: Int, p3: Float, p4: Composer, p5: Int) {
        { scope: BoxScope, page: Int, scale: Float, composer: Composer, changed: Int ->
            var dirty = changed
            // Records whether page and scale changed since the last composition, unless the caller
            // already reported it.
            if (changed and 0x30 == 0) dirty = dirty or if (composer.changed(page)) 32 else 16
            if (changed and 0x180 == 0) dirty = dirty or if (composer.changed(scale)) 0x100 else 0x80
            if (dirty and 0x491 == 0x490 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) traceEventStart(-467281791, dirty, -1, "company.thetool.everything.features.contracts.TemplateUseScreen.<anonymous>.<anonymous>.<anonymous> (TemplateUseScreen.kt:214)")
                // This state is read during composition, so replacing the field list recomposes
                // the overlays.
                val fields = fieldsDelegate.value
                // Keeps only fields on this page, in list order. For example, fields on pages 1, 2
                // and 2 with page 2 give two overlays.
                val pageFields = ArrayList<Any?>()
                for (element in fields) {
                    val it = element as TField
                    if (it.page == page) pageFields.add(element)
                }
                for (element in pageFields) {
                    val f = element as TField
                    // Remembered callback that opens the fill sheet.
                    composer.startReplaceGroup(-40247888)
                    var onOpen = composer.rememberedValue()
                    if (onOpen === Composer.Empty) {
                        onOpen = { sheetOpenDelegate.value = true }
                        composer.updateRememberedValue(onOpen)
                    }
                    composer.endReplaceGroup()
                    // A field with no stored value gets an empty string.
                    @Suppress("UNCHECKED_CAST")
                    FieldOverlay(f, values.get(f.id).orEmpty(), isZone, scale, onOpen as () -> Unit, composer, dirty shl 3 and 0x1c00 or 0x6000)
                }
                if (isTraceInProgress()) traceEventEnd()
            }
        }(p1, p2, p3, p4, p5)
    }
}
