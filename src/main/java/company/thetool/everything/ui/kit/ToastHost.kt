/*
 * Shows toast notifications as a stack of cards at the top of the screen. ToastHost reads the
 * active toasts from Toasts.items and copies them into a local list, newest first. That list keeps
 * a toast after it leaves the active list, so its exit animation can still play. ToastCard draws
 * one card, and both of its buttons call Toasts.dismiss with that toast's id.
 */
package company.thetool.everything.ui.kit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Stacked toast pill. Stays in the composable tree during exit animation so its fade-out plays. */
@Composable
fun ToastHost(modifier: Modifier = Modifier) {
    // Recomposes whenever Toasts.items emits a new list; membership in this list decides whether a
    // card animates in or out.
    val current by Toasts.items.collectAsState()
    // Remembered so it survives recomposition; it can hold toasts already gone from current that
    // are still fading out.
    val visible = remember { mutableStateListOf<Toast>() }

    // Only adds: each id not yet shown goes to index 0 so newer cards sit on top, e.g. visible [A]
    // and current [A, B] gives [B, A]; removal happens in the loop below.
    LaunchedEffect(current) {
        current.forEach { toast ->
            if (visible.none { it.id == toast.id }) visible.add(0, toast)
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 6.dp)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Iterates a copy because the removal below changes visible while the list is in use.
        visible.toList().forEach { toast ->
            key(toast.id) {
                // Recomputed each recomposition; becoming false starts the exit animation via the
                // transition target.
                val isActive = current.any { it.id == toast.id }
                // Starts hidden so a newly added card animates in, and key(toast.id) keeps this
                // state tied to its toast as positions shift.
                val transition = remember { MutableTransitionState(false) }
                transition.targetState = isActive
                // Removes a card only once its exit is finished: the target is hidden, the
                // transition is idle and the current state is hidden. SideEffect defers the change
                // until composition commits.
                if (!isActive && transition.isIdle && !transition.currentState) {
                    SideEffect { visible.removeAll { it.id == toast.id } }
                }
                AnimatedVisibility(
                    visibleState = transition,
                    enter = slideInVertically(Motion.snappy()) { fullHeight -> -fullHeight } + fadeIn(Motion.smooth()),
                    exit = slideOutVertically(Motion.smooth()) { fullHeight -> -fullHeight } + fadeOut(Motion.smooth()),
                ) {
                    // The action is passed only when both a title and a handler exist; tapping it
                    // runs the handler and then dismisses the toast.
                    ToastCard(
                        message = toast.message,
                        isError = toast.isError,
                        icon = toast.icon,
                        action =
                            toast.actionTitle?.let { title ->
                                toast.action?.let { handler -> title to { handler(); Toasts.dismiss(toast.id) } }
                            },
                        close = { Toasts.dismiss(toast.id) },
                    )
                }
            }
        }
    }
}

@Composable
fun ToastCard(message: String, isError: Boolean, icon: Icon? = null, action: Pair<String, () -> Unit>? = null, close: () -> Unit) {
    val shape = ContinuousShape(24.dp)
    // Error toasts tint both the text and the icon with the danger color.
    val textColor = if (isError) Palette.danger else Palette.ink

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .shadow(
                12.dp,
                shape,
                ambientColor = Color.Black.copy(alpha = 0.08f),
                spotColor = Color.Black.copy(alpha = 0.10f),
            )
            .clip(shape)
            .background(Palette.panel)
            .border(1.dp, Palette.ink.copy(alpha = 0.12f), shape)
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
    ) {
        // An explicit icon takes precedence; an error toast without one gets a warning icon;
        // otherwise no icon is drawn.
        when {
            icon != null -> IconView(icon, size = 16.dp, color = textColor)
            isError -> IconView(Icon.warning, size = 16.dp, color = Palette.danger)
        }
        // The weight makes the text take the leftover width, pushing the buttons to the end;
        // longer messages stop at three lines.
        Text(
            text = message,
            style = Type.sans(size = 14.sp, weight = FontWeight.Medium, color = textColor),
            maxLines = 3,
            modifier = Modifier.weight(1f),
        )
        if (action != null) {
            Box(
                modifier = Modifier
                    .height(28.dp)
                    .clip(Capsule)
                    .background(Palette.accent)
                    .tap { action.second() }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(action.first, style = Type.sans(13.sp, FontWeight.SemiBold, Color.White))
            }
        }
        // A 24dp tap area around the 12dp close icon, labelled for accessibility services.
        Box(
            modifier = Modifier
                .size(24.dp)
                .tap(onClick = close)
                .semanticsLabel("Dismiss"),
            contentAlignment = Alignment.Center,
        ) {
            IconView(Icon.x, size = 12.dp, color = Palette.ink.copy(alpha = 0.45f))
        }
    }
}
