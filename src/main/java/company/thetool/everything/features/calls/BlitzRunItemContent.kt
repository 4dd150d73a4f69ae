/*
 * Builds a centered card for one run item: an avatar or company logo, the name, the company and
 * the formatted phone, then a status line and a dial button. Engine and logging are only read
 * here, to pick the status wording and to decide whether the button appears. The button hands the
 * item, the scope and dialedAt to dial, and its label changes once dialedAt holds a time.
 */
package company.thetool.everything.features.calls

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

// The call card shown for the current item inside the runner's AnimatedContent.
@Composable
internal fun AnimatedContentScope.BlitzRunItemContent(
    item: BlitzRunItem,
    scope: CoroutineScope,
    engine: State<CallEngine.State>,
    logging: MutableState<Boolean>,
    dialedAt: MutableState<Instant?>,
) {
    val person = item.person
    Column(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(22.dp))
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, ContinuousShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The name falls back from the loaded person to the task's contact name, then the company
        // name, then "Unknown"; a company-only task therefore shows its company name both here and
        // on the company line.
        val who = person?.name ?: item.task.contactName ?: item.task.companyName ?: "Unknown"
        // The avatar is chosen by whether the task has a contactId, not by whether person is
        // loaded, so a contact task with a null person still gets an avatar using the task's own
        // image.
        if (item.task.contactId != null) {
            Avatar(who, person?.imageUrl ?: item.task.contactImage, size = 64.dp)
        } else {
            CompanyLogo(item.task.companyName, item.task.companyDomain, size = 64.dp)
        }
        Text(who, style = Type.sans(20.sp, FontWeight.SemiBold, Palette.ink))
        val company = person?.companyName ?: item.task.companyName
        if (company != null) Text(company, style = Type.sans(14.sp, color = Palette.secondary))
        // The number shown is item.phone, which can differ from any number stored on the task or
        // person.
        Text(PhoneFormat.display(item.phone), style = Type.sans(15.sp, color = Palette.secondary))
        // Branch order matters: a live call that is in progress shows its elapsed duration, a live
        // call with any other status shows "Calling...", and the logging prompt appears only once
        // no call is live.
        val engageState = when {
            engine.value.isLive && engine.value.status == CallEngine.Status.InProgress ->
                CallTime.duration(engine.value.duration)
            engine.value.isLive -> "Calling..."
            logging.value -> "How did it go?"
            else -> "Up next"
        }
        Text(engageState, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.7f)))
        // The dial button is hidden during a live call and while the outcome is being logged, so a
        // second dial cannot start from this card in either state.
        if (!engine.value.isLive && !logging.value) {
            // The click handler is remembered with item and scope as keys, so moving to a new item
            // rebuilds it with that item.
            Box(
                Modifier
                    .padding(top = 4.dp)
                    .height(40.dp)
                    .clip(capsule)
                    .background(Palette.sage)
                    .keyPress(haptic = true, onClick = remember(item, scope) { { dial(item, scope, dialedAt) } })
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    IconView(Icon.phone, size = 15.dp, tint = Palette.onAccent)
                    // The label reads "Call again" whenever dialedAt is non-null; this is the same
                    // state passed to dial.
                    Text(
                        if (dialedAt.value != null) "Call again" else "Call",
                        style = Type.sans(15.sp, FontWeight.SemiBold, Palette.onAccent),
                    )
                }
            }
        }
    }
}
