package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.MenuScope
import kotlinx.serialization.json.JsonObject

internal class NumberCardActions(
    private val paused: Boolean,
    private val busy: String,
    private val id: String,
    private val onPatch: (Map<String, Any?>, String) -> Unit,
    private val r: JsonObject,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(flowRow: FlowRowScope, composer: Composer, changed: Int) {
        when {
            (changed and 17) == 16 && composer.skipping -> {
                composer.skipToGroupEnd()
            }
            else -> {
                if (isTraceInProgress()) {
                    traceEventStart(2003999142, changed, -1, "company.thetool.everything.features.calls.NumberCard.<anonymous>.<anonymous> (CallerIdHealth.kt:326)")
                }
                val pauseLabel = if (paused) "Resume" else "Pause"
                // The busy key equals the tag passed as onPatch's second argument below, so only
                // this number's own pause request marks the button in progress.
                val pausing = busy == "pause-$id"
                composer.startReplaceGroup(-1281324675)
                // The remembered handler captures paused, so it is rebuilt when paused flips;
                // otherwise the stale closure would keep sending the old action.
                val pauseChanged = composer.changed(onPatch) or composer.changed(id) or composer.changed(paused)
                var onPause = composer.rememberedValue()
                if (pauseChanged || onPause === Composer.Empty) {
                    onPause = {
                        onPatch(mapOf("phoneNumberId" to id, "action" to if (paused) "resume" else "pause"), "pause-$id")
                    }
                    composer.updateRememberedValue(onPause)
                }
                composer.endReplaceGroup()
                SmallOutline(pauseLabel, null, pausing, false, onPause as () -> Unit, composer, 0, 10)

                // Box(Modifier.height(32.dp), contentAlignment = Alignment.CenterStart) { Checkbox(...) }
                val boxModifier = Modifier.height(32.dp)
                sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
                val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.CenterStart, false)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val compositeKeyHash = composer.compoundKeyHash
                val localMap = composer.currentCompositionLocalMap
                val materialized = composer.materializeModifier(boxModifier)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                composer.startReusableNode()
                // The first composition creates the layout node; later passes reuse the existing
                // one.
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).run {
                    set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    set(materialized, ComposeUiNode.SetModifier)
                }
                // The four marker starts above and here are closed by the four marker ends after
                // endNode, so adding or removing one breaks the balance.
                sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
                // Registered means a registered_fcr_at value is present, whatever that value is.
                val registered = r.str("registered_fcr_at") != null
                // The checkbox is disabled only while this number's own "reg-" patch is in flight.
                val registerIdle = busy != "reg-$id"
                composer.startReplaceGroup(-1184474619)
                // paused is not a key here because this handler never reads it.
                val registerChanged = composer.changed(onPatch) or composer.changed(id)
                var onRegistered = composer.rememberedValue()
                if (registerChanged || onRegistered === Composer.Empty) {
                    onRegistered = { checked: Boolean ->
                        onPatch(mapOf("phoneNumberId" to id, "action" to "registered", "registered" to checked), "reg-$id")
                    }
                    composer.updateRememberedValue(onRegistered)
                }
                composer.endReplaceGroup()
                Checkbox(registered, "Registered (FCR)", registerIdle, onRegistered as (Boolean) -> Unit, composer, 48, 0)
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)

                // A missing attestation becomes "", which both the label and the menu treat as
                // unset.
                val att = r.str("shaken_attestation") ?: ""
                // This key is the same one NumberCardAttestationLabel passes to its trace call.
                val pill = rememberComposableLambda(-229149966, true, NumberCardAttestationLabel(att), composer, 54)
                composer.startReplaceGroup(-1281304059)
                val attChanged = composer.changed(att) or composer.changed(onPatch) or composer.changed(id)
                var menuContent = composer.rememberedValue()
                if (attChanged || menuContent === Composer.Empty) {
                    menuContent = { menu: MenuScope ->
                        for ((value, label) in listOf("" to "Attestation ?", "A" to "SHAKEN A", "B" to "SHAKEN B", "C" to "SHAKEN C")) {
                            // Each entry is selected only when att equals its value, so an att
                            // outside these four leaves no entry selected.
                            menu.item(label, selected = att == value) {
                                // The "" entry sends null, clearing the attestation rather than
                                // storing an empty string.
                                onPatch(
                                    mapOf("phoneNumberId" to id, "action" to "attestation", "attestation" to value.ifEmpty { null }),
                                    "att-$id",
                                )
                            }
                        }
                    }
                    composer.updateRememberedValue(menuContent)
                }
                composer.endReplaceGroup()
                GlassMenu(null, null, null, null, pill, menuContent as MenuScope.() -> Unit, composer, 24576, 15)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
}
