/*
 * Lists every tag from all as a tappable row showing a colored dot, its name and a check mark when
 * the tag is in tags. Tapping toggles membership: a tag that is on goes to
 * templateTagsFieldRemove, any other tag to templateTagsFieldAdd, and both receive the scope and
 * the tags state. Reading both states' values during composition makes the rows redraw when either
 * list changes.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope

@Composable
fun TemplateTagsFieldContent(
    all: MutableState<List<J>>,
    scope: CoroutineScope,
    templateId: String,
    tags: MutableState<List<J>>
) {
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (t in all.value) {
            val tagId = t["id"].text
            // Membership is matched by id only, so other fields of the entry in tags may differ;
            // each row scans the whole tags list.
            val on = tags.value.any { it["id"].text == tagId }
            Row(
                Modifier
                    .fillMaxWidth()
                    .tap { if (on) templateTagsFieldRemove(scope, templateId, tags, t) else templateTagsFieldAdd(scope, templateId, tags, t) }
                    .padding(vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    Modifier.size(10.dp).background(cHex(t["color"].text, Palette.oat), CircleShape)
                )
                Text(
                    t["name"].text ?: "",
                    modifier = Modifier.weight(1f),
                    style = Type.sans(15.sp, color = Palette.ink)
                )
                // The check mark appears only for tags already in tags.
                if (on) IconView(Icon.check, 14.dp)
            }
        }
    }
}
