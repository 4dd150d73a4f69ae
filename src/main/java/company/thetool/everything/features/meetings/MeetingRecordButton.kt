/*
 * Renders a floating meeting-recording control whose look and actions follow the phase collected
 * from MeetingRecorder. Outside Recording and Paused it shows a single tappable pill that starts a
 * recording, or a spinner while Saving. During a recording it shows a pulsing dot, an elapsed-time
 * label refreshed by a local clock, and pause/resume, stop-and-save and discard buttons that call
 * back into MeetingRecorder. Discarding goes through a confirmation sheet driven by a remembered
 * flag that lives outside the phase branches.
 */
package company.thetool.everything.features.meetings

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Loader2
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.collectAsStateValue
import company.thetool.everything.ui.kit.glass
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.delay

/**
 * One red shared by the idle dot, the live recording dot and the stop square.
 */
private val RED = Color(0xFFEF4444)

/**
 * Floating record control: a "Record" pill while idle or saving, and a live timer with
 * pause/resume, stop-and-save and discard while a recording is running.
 */
@Composable
fun MeetingRecordButton() {
    val phase = MeetingRecorder.phase.collectAsStateValue()
    // The cast yields null when the context is not a MainActivity, and that null is passed on to
    // start unchanged.
    val activity = LocalContext.current as? MainActivity
    var confirmDiscard by remember { mutableStateOf(false) }

    // Any phase other than Recording or Paused lands in this branch, so idle and Saving share the
    // pill layout.
    if (phase != MeetingRecorder.Phase.Recording && phase != MeetingRecorder.Phase.Paused) {
        // The first argument to tap is false only during Saving, which ties the start action to
        // the phase not being Saving.
        Row(
            modifier = Modifier
                .height(Metrics.floatingControl)
                .clip(capsule)
                .glass(capsule)
                .tap(phase != MeetingRecorder.Phase.Saving) { MeetingRecorder.start(activity) }
                .padding(horizontal = 14.dp)
                .semanticsLabel(
                    if (phase == MeetingRecorder.Phase.Saving) "Saving recording" else "Record a meeting"
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            if (phase == MeetingRecorder.Phase.Saving) {
                Loader2(Palette.ink, 14.dp)
                Text("Saving", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
            } else {
                Box(Modifier.size(10.dp).clip(CircleShape).background(RED))
                Text("Record", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
            }
        }
    } else {
        val paused = phase == MeetingRecorder.Phase.Paused
        // Remembered inside this branch, so it is created afresh with the current time each time a
        // recording view enters composition.
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Tick the elapsed-time display twice a second.
        LaunchedEffect(Unit) {
            while (true) {
                now = System.currentTimeMillis()
                delay(500)
            }
        }
        val transition = rememberInfiniteTransition("rec")
        // Alpha runs from 1 to 0.35 over 900 ms and back, a full pulse every 1.8 s.
        val dot by transition.animateFloat(
            1f,
            0.35f,
            infiniteRepeatable(tween(900), RepeatMode.Reverse),
            "dot",
        )
        Row(
            modifier = Modifier
                .height(Metrics.floatingControl)
                .clip(capsule)
                .glass(capsule),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // While paused the dot is a steady amber at full alpha; while recording it is red and
            // pulses.
            Box(
                Modifier
                    .padding(start = 12.dp)
                    .size(10.dp)
                    .alpha(if (paused) 1f else dot)
                    .clip(CircleShape)
                    .background(if (paused) Palette.amber else RED)
            )
            // Reading now here makes the label recompose on every tick of the loop above.
            Text(
                MeetingRecorder.format(MeetingRecorder.elapsed(now)),
                modifier = Modifier.padding(start = 4.dp, end = 2.dp),
                style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink),
            )
            // Read once during composition so the draw lambda below can use the colour.
            val ink = Palette.ink
            Box(
                Modifier
                    .size(36.dp)
                    .tap { MeetingRecorder.togglePause() }
                    .semanticsLabel(if (paused) "Resume recording" else "Pause recording"),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(15.dp)) {
                    if (paused) {
                        // Play triangle.
                        val path = Path()
                        // Triangle from 20% of the width at the top, to the right edge at
                        // mid-height, to 20% at the bottom; at 15 dp the left edge sits at 3 dp.
                        path.moveTo(size.width * 0.2f, 0f)
                        path.lineTo(size.width, size.height / 2)
                        path.lineTo(size.width * 0.2f, size.height)
                        path.close()
                        drawPath(path, ink)
                    } else {
                        // Pause bars.
                        drawRoundRect(
                            ink,
                            Offset(size.width * 0.15f, 0f),
                            Size(size.width * 0.25f, size.height),
                            CornerRadius(2f),
                        )
                        // The bars span 15% to 40% and 60% to 85% of the width, leaving equal 15%
                        // margins and a 20% gap; at 15 dp each bar is 3.75 dp wide.
                        drawRoundRect(
                            ink,
                            Offset(size.width * 0.6f, 0f),
                            Size(size.width * 0.25f, size.height),
                            CornerRadius(2f),
                        )
                    }
                }
            }
            // Stop-and-save acts at once with true, while discard below waits for confirmation.
            Box(
                Modifier
                    .size(36.dp)
                    .tap { MeetingRecorder.stop(true) }
                    .semanticsLabel("Stop and save"),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(13.dp).clip(RoundedCornerShape(3.dp)).background(RED))
            }
            // This tap only raises the flag; the recorder is left untouched until the sheet is
            // confirmed.
            Box(
                Modifier
                    .padding(end = 4.dp)
                    .size(36.dp)
                    .tap { confirmDiscard = true }
                    .semanticsLabel("Discard recording"),
                contentAlignment = Alignment.Center,
            ) {
                IconView(Icon.trash, 17.dp)
            }
        }
    }

    // The flag lives outside both phase branches, so the sheet stays shown even if the phase
    // changes while it is open.
    if (confirmDiscard) {
        // The lambda before the trailing one only clears the flag; the trailing lambda clears it
        // and then stops with false.
        ConfirmSheet(
            "Discard this recording?",
            null,
            "Discard",
            { confirmDiscard = false },
        ) {
            confirmDiscard = false
            // Stopping with false is the discard counterpart of the stop-and-save button's true.
            MeetingRecorder.stop(false)
        }
    }
}
