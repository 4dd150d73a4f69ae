package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EntityPill

// Shows one pill per speaker, with the avatar looked up by normalized name.
internal class SpeakerPillsContent(
    private val speakerNames: List<String>,
    private val avatars: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke() {
        // Order and duplicates follow speakerNames; a name with no entry under its normalized key
        // passes a null avatar.
        speakerNames.forEach { sp ->
            EntityPill(
                sp, avatars.value[MtgSpeakerColors.norm(sp)],
                width = 180.dp,
            )
        }
    }
}
