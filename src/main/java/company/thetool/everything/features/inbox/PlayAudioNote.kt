package company.thetool.everything.features.inbox

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import company.thetool.everything.ui.kit.Toasts

internal suspend fun playAudioNote(
    path: String,
    context: Context,
    onPlayed: () -> Unit,
    playing: androidx.compose.runtime.MutableState<Boolean>,
    played: androidx.compose.runtime.MutableState<Boolean>,
    progress: MutableFloatState,
    playerState: androidx.compose.runtime.MutableState<MediaPlayer?>,
) {
    // mediaUri resolves a server path to a uri plus the headers the player
    // sends with it via setDataSource.
    val src = mediaUri(path) ?: return
    val mp = MediaPlayer()
    // Any exception from the steps below shows one error toast instead of propagating.
    runCatching {
        mp.setDataSource(context, src.first, src.second)
        mp.setOnPreparedListener {
            // The note counts as played the first time it starts, so a note
            // stopped mid-way still counts, and onPlayed fires only once.
            it.start()
            playing.value = true
            if (!played.value) {
                played.value = true
                onPlayed()
            }
        }
        // Resets progress so a replay starts from zero; played stays true.
        mp.setOnCompletionListener {
            playing.value = false
            progress.floatValue = 0f
        }
        mp.prepareAsync()
        // Set last, so playerState stays untouched when an earlier step throws.
        playerState.value = mp
    }.onFailure {
        mp.release()
        Toasts.error("Couldn't play this voice note")
    }
}
