/*
 * Renders the copy-editing section of one sequence step inside a column: a caption row with an
 * optional A/B switch, a variant strip while A/B is on, one editor per entry in fields, an
 * optional note and a linked-template marker. Switching A/B rewrites the step's config through
 * store.update keyed by step.id. The selected variant lives with the caller and comes in through
 * variant and setVariant. Each field editor receives ab and variant, so the same field list serves
 * both plain and variant copy.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.background
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.AreaToggle
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type

import kotlinx.serialization.json.JsonObject

/**
 * ab is the step's current A/B state, while abTest decides whether the switch is offered at all.
 */
internal class TemplateSectionContent(private val ab: Boolean, private val abTest: Boolean, private val store: SeqBuilderStore, private val step: SeqStep, private val variants: List<JsonObject>, private val variant: String, private val setVariant: (String) -> Unit, private val fields: List<CopyField>, private val note: String?, private val title: String, private val label: String?, private val placeholder: String?) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f gives the caption all remaining width, which pushes the A/B control
            // to the end of the row.
            SeqCaption(title, Modifier.weight(1f))
            if (abTest) {
                // Toggling A/B resets the selected variant to "A"
                val toggle = { v: Boolean ->
                    Haptic.selection()
                    store.update(step.id) {
                        // Depending on the new value v, SeqVariants.enable or disable transforms
                        // this step's config inside the store update, and no other step is
                        // touched.
                        it.copy(config = if (v) SeqVariants.enable(it.config) else SeqVariants.disable(it.config))
                    }
                    setVariant("A")
                }
                // The caption labels the switch: a tap on either toggles A/B.
                Row(Modifier.toggleable(ab, role = Role.Switch, onValueChange = toggle), verticalAlignment = Alignment.CenterVertically) {
                    Text("A/B Test", style = Type.sans(12.sp, color = Palette.secondary))
                    Spacer(Modifier.width(6.dp))
                    // The switch gets the same toggle lambda as the row, so both paths fire the
                    // haptic, update the store and reset the variant.
                    AreaToggle(ab, toggle, Palette.accent)
                }
            }
        }
        // Both flags must be true, so when abTest is false a leftover ab of true still shows no
        // strip.
        if (ab && abTest) VariantStrip(store, step, variants, variant, setVariant)
        // Fields render in list order, and a field that appears twice in the list renders twice.
        for (f in fields) when (f) {
            CopyField.Subject -> {
                FieldLabel("Subject")
                Box(modifier = Modifier.fillMaxWidth().height(44.dp).background(Palette.card, ContinuousShape(16.dp)).padding(horizontal = 14.dp, vertical = 0.dp), contentAlignment = Alignment.CenterStart) {
                    // Subject uses a single-line PlainField in a fixed 44dp card instead of
                    // CopyComposer, but it reads and writes through copyValue and setCopy with the
                    // same ab and variant.
                    PlainField(copyValue(step, f, ab, variant), { setCopy(store, step, f, ab, variant, it) }, "e.g. Quick question about {{company_name}}", style = Type.sans(15.sp))
                }
            }
            CopyField.Body -> {
                FieldLabel("Body")
                CopyComposer(store, step, f, "Write your email content...", ab, variant)
            }
            CopyField.Message -> {
                // A non-null label or placeholder replaces the Message defaults.
                FieldLabel(label ?: "Message")
                CopyComposer(store, step, f, placeholder ?: "Write your message...", ab, variant)
            }
            CopyField.Note -> {
                FieldLabel("Connection Note")
                // Note has no fallback hint, so a null placeholder gives an empty one.
                CopyComposer(store, step, f, placeholder ?: "", ab, variant)
            }
        }
        note?.let { Text(it, style = Type.sans(11.sp, color = Palette.tertiary)) }
        // The link row appears only when the template_name config entry has non-null text.
        val tplName = step.cfg("template_name").text
        if (tplName != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconView(Icon.navTemplates, 13.dp, tint = Palette.secondary)
                Text("Linked to $tplName", style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}
