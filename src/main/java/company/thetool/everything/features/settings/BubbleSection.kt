/*
 * Renders the chat bubble settings from the model's current settings: a light and dark preview
 * pair, a squircle/circle toggle and a grid of icon slots. The settings are read fresh from
 * model.settings on each composition, and the UI keeps no copy. Each change is launched in the
 * composition's coroutine scope by invoking an update object, such as BubbleShapeUpdate(model,
 * shape)(), or by calling resetBubbleCustomIcon. Image picking goes through an activity-result
 * launcher whose callback passes the uri, the scope and the shared uploading state to
 * bubblePickResult. That same state swaps the Custom slot's content and is handed to the Replace
 * and Remove buttons.
 */
package company.thetool.everything.features.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * Chat bubble settings: a preview in the light and dark brand colours, the shape
 * choice and the icon picker, including an uploaded custom icon.
 */
@Composable
internal fun BubbleSection(model: WCModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no settings on the model, the lookups below run against SJ.NULL instead of
    // dereferencing null.
    val settings = model.settings ?: SJ.NULL
    val customUrl = settings["bubble_custom_icon_url"].text
    // A missing bubble_icon value counts as "chat", so that slot is highlighted by default.
    val icon = settings["bubble_icon"].string ?: "chat"
    // The MutableState object itself is kept so that bubblePickResult can write to it; the
    // delegated uploading value below is only for reading.
    val uploadingState = remember { mutableStateOf(false) }
    val uploading by uploadingState

    // The Custom slot shows a spinner instead of its icon while the picked image uploads.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        bubblePickResult(scope, model, uploadingState, context, uri)
    }

    // A single entry point for opening the picker, shared by the Custom slot and the Replace
    // button.
    fun pick() {
        launchBubblePick(picker)
    }

    // Only the exact value "squircle" gives the rounded-square preview; any other value, or none,
    // draws a circle.
    val squircle = settings["bubble_shape"].string == "squircle"

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                WCLabel("Preview")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // When brand_color_dark is absent, the Dark swatch reuses brand_color, so the
                    // two swatches look identical.
                    for ((color, label) in listOf(
                        settings["brand_color"].str to "Light",
                        (settings["brand_color_dark"].string ?: settings["brand_color"].str) to "Dark",
                    )) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            val shape = if (squircle) ContinuousShape(15.dp) else CircleShape
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .clip(shape)
                                    .background(SettingsTheme.hex(color) ?: Palette.ink),
                                contentAlignment = Alignment.Center,
                            ) {
                                BubbleFace(settings, 22.dp)
                            }
                            Text(label, style = Type.sans(10.sp, color = Palette.secondary))
                        }
                    }
                }
            }
            // The weight lets the shape picker take whatever width the fixed-size preview column
            // leaves in the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                WCLabel("Shape")
                Row(
                    Modifier
                        .border(1.dp, Palette.hairline, ContinuousShape(10.dp))
                        .padding(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    for (shape in listOf("squircle", "circle")) {
                        val selected = (settings["bubble_shape"].string ?: "circle") == shape
                        Box(
                            Modifier
                                .height(28.dp)
                                .clip(ContinuousShape(8.dp))
                                .background(if (selected) Palette.tabActive else Color.Transparent)
                                .tap(haptic = false, onClick = {
                                    scope.launch { BubbleShapeUpdate(model, shape)() }
                                })
                                .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                shape.replaceFirstChar { it.uppercase() },
                                style = Type.sans(
                                    12.sp,
                                    color = if (selected) Palette.ink else Palette.secondary,
                                ),
                            )
                        }
                    }
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            WCLabel("Icon")
            SettingsFlow(6.dp) {
                // A local slot composable shared by the built-in icons and the Custom slot, so all
                // of them get the same size, the 40% oat fill and the 40% ink border when
                // selected, and the same accessibility label handling.
                @Composable
                fun slot(
                    selected: Boolean,
                    label: String,
                    onClick: () -> Unit,
                    content: @Composable () -> Unit,
                ) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(ContinuousShape(9.dp))
                            .background(if (selected) Palette.oat.copy(alpha = 0.4f) else Color.Transparent)
                            .border(
                                1.dp,
                                if (selected) Palette.ink.copy(alpha = 0.4f) else Color.Transparent,
                                ContinuousShape(9.dp),
                            )
                            .tap(haptic = false, onClick = {
                                Haptic.selection()
                                onClick()
                            })
                            .semanticsLabel(label),
                        contentAlignment = Alignment.Center,
                    ) {
                        content()
                    }
                }

                // Selection compares the stored string with the enum entry's name, so a stored
                // value only matches when it equals the name exactly.
                for (entry in BubbleIcon.entries) {
                    val selected = icon == entry.name
                    slot(selected, entry.label, {
                        scope.launch { BubbleIconUpdate(model, entry)() }
                    }) {
                        // The selected state is passed on as exact, so only the active slot draws
                        // its icon with that flag set.
                        BubbleIcon(entry.name, exact = selected, size = 18.dp)
                    }
                }

                // Tapping "Custom" re-picks when it is already active, switches to the
                // uploaded icon when one exists, and otherwise starts a pick.
                slot(icon == "custom", "Custom", {
                    // Worked cases: icon "custom" with a URL reopens the picker; icon "chat" with
                    // a URL switches to the custom icon without picking; no URL at all, even when
                    // icon is "custom", falls through to the last branch and picks.
                    if (icon == "custom" && customUrl != null) {
                        pick()
                    } else if (customUrl != null) {
                        scope.launch { CustomBubbleIconUpdate(model)() }
                    } else {
                        pick()
                    }
                }) {
                    // The uploading flag is set through uploadingState by bubblePickResult, so the
                    // spinner's lifetime follows the upload handled there.
                    if (uploading) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp)
                    } else {
                        // exact is true only once an uploaded URL exists, so the slot draws
                        // differently before any upload.
                        BubbleIcon("custom", exact = customUrl != null, size = 18.dp)
                    }
                }

                // Replace and Remove only make sense once a custom URL is stored, and both are
                // given the uploading flag.
                if (customUrl != null) {
                    SmallGhost("Replace", Icon.upload, uploading) { pick() }
                    SmallGhost("Remove", Icon.x, uploading) {
                        // Clears the URL and falls back to the built-in "chat" icon.
                        scope.launch { resetBubbleCustomIcon(model) }
                    }
                }
            }
        }
    }
}
