/*
 * Renders the agent screen: the history list, or the chat transcript above a message composer,
 * switched with a fade-and-scale animation whenever store.view changes. Draft, mentions, staged
 * files, thumbnails, focus and dictation state are all remembered against the view, so switching
 * views starts them fresh. Typing drives mention search through mentionTriggerQuery and
 * store.searchMentions, and picking a hit rewrites the draft and records the mention. The mic
 * button asks for permission, starts dictation and stamps a start time that turns on the recording
 * UI; DictationRun later joins the result onto the saved base text. Sending hands the draft to
 * sendMessage, which empties the staged files and mentions before launching SendDraft.
 */
package company.thetool.everything.features.agent

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Composer
import company.thetool.everything.ui.kit.ComposerRecording
import company.thetool.everything.ui.kit.ComposerStaged
import company.thetool.everything.ui.kit.Dictation
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AgentChatView(
    store: AgentChatStore,
    prompt: String = "",
) {
    val view = store.view
    // Staged attachments for the next message; keyed on view, so changing views drops anything
    // staged.
    val files = remember(view) { mutableStateOf(emptyList<AgentChatStore.PendingFile>()) }
    val scope = rememberCoroutineScope()
    // Focus for the composer text field.
    val composerFocus = remember(view) { FocusRequester() }
    // Display thumbnail per staged file, keyed by the pending file id.
    val thumbs = remember(view) { mutableStateMapOf<String, Bitmap>() }
    // The attach launcher is given the same file list and thumbnail map that pendingFiles and
    // onRemovePending read below.
    val picker = rememberAttachLauncher(files, thumbs)
    val context = LocalContext.current

    // Voice dictation. The microphone permission is asked for on the first tap
    // of the mic button.
    val dictation = rememberDictation()
    // A recording still running when the view switches (or the view leaves) is cancelled with it.
    DisposableEffect(view) {
        onDispose { if (dictation.isRecording) dictation.cancel() }
    }

    // Mention autocomplete state: the typed draft, the mentions picked into it,
    // the query of the mention token the draft ends with (null when inactive)
    // and the hits found for that query.
    val draft = remember(view) { mutableStateOf(prompt) }
    val mentions = remember(view) { mutableStateOf<List<AgentRunMention>>(emptyList()) }
    // Recomputed on every recomposition from the current draft, so the query follows each
    // keystroke.
    val mentionQuery = mentionTriggerQuery(draft.value)
    val mentionHits = remember(view) { mutableStateOf(emptyList<AgentMentionHit>()) }
    // A new query restarts this effect and cancels the previous search, so a slow earlier result
    // cannot overwrite newer hits; a null query clears the hits without searching.
    LaunchedEffect(view, mentionQuery) {
        mentionHits.value = if (mentionQuery == null) emptyList() else store.searchMentions(mentionQuery)
    }

    // When the current dictation began (null while not recording) and the draft
    // text at that moment, which the dictated text is appended to.
    val dictationStart = remember(view) { mutableStateOf<Long?>(null) }
    val dictationBase = remember(view) { mutableStateOf("") }
    // The lambda receives the target view, so the outgoing content keeps rendering its own view
    // while it animates out.
    AnimatedContent(view, transitionSpec = {
            ContentTransform(
                fadeIn(Motion.smooth()).plus(scaleIn(Motion.smooth(), initialScale = .985f)),
                fadeOut(Motion.smooth()).plus(scaleOut(Motion.smooth(), targetScale = .985f)),
            )
        }, modifier = Modifier.fillMaxSize()) {
        // Any view other than History shows the chat layout.
        if (it == AgentChatStore.View.History) {
            AgentHistoryList(store)
        } else {
            Column(Modifier.fillMaxSize()) {
                // Weight 1 lets the transcript take all height left above the composer, and the
                // Box lets the mention popup overlay its bottom edge.
                Box(Modifier.weight(1f)) {
                    Transcript(store)
                    // Mention autocomplete floats above the composer.
                    androidx.compose.animation.AnimatedVisibility(
                        // A mention just picked (the draft ends with its token) is offered no more.
                        visible = mentionQuery != null && mentionHits.value.isNotEmpty() && mentions.value.none { draft.value.endsWith("${it.token} ") },
                        modifier =
                            Modifier
                                .align(Alignment.BottomCenter)
                                .padding(horizontal = 16.dp)
                                .padding(bottom = 4.dp),
                        enter = fadeIn(Motion.smooth()).plus(scaleIn(Motion.smooth(), initialScale = .98f)),
                        exit = fadeOut(Motion.smooth()).plus(scaleOut(Motion.smooth(), targetScale = .98f)),
                    ) {
                        // Picking the same hit twice appends its mention twice; nothing here
                        // removes duplicates.
                        MentionPopup(hits = mentionHits.value, onPick = { mention ->
                            draft.value = mention.completed(draft.value)
                            // The draft carries the mention as text; the mention
                            // list records its kind and uri.
                            mentions.value = mentions.value + listOf(mention.mention)
                            composerFocus.requestFocus()
                        })
                    }
                }
                // Read once into a local so the recording argument below is built from a single
                // consistent value.
                val dictationStartValue = dictationStart.value
                Composer(
                    text = draft.value,
                    onTextChange = { text -> draft.value = text },
                    onSend = { text -> sendMessage(files, thumbs, scope, mentions, store, draft, text) },
                    placeholder = "Message ${store.info.wordmark}…",
                    focusRequester = composerFocus,
                    sendContentDescription = "Send",
                    onPlus = { picker.launch("*/*") },
                    onMic = {
                        val activity = context as? MainActivity
                        activity?.requestMicrophone { granted ->
                            if (!granted) {
                                Toasts.error("Allow the microphone to dictate")
                            } else {
                                // The draft is captured before dictation starts, so the dictated
                                // text is joined after it and a cancel can restore it.
                                dictationBase.value = draft.value
                                dictation.start()
                                // start() may fail to begin recording; only a set unavailable
                                // reason with no recording running counts as failure, shown with
                                // the reason or a fallback message.
                                if (dictation.unavailable != null && !dictation.isRecording) {
                                    Toasts.error(dictation.unavailable ?: "Dictation is unavailable")
                                } else {
                                    // A non-null start time is what makes the composer show its
                                    // recording state below.
                                    dictationStart.value = System.currentTimeMillis()
                                }
                            }
                        }
                    },
                    pendingFiles =
                        files.value.map {
                            // Kinds are tested in order image, video, audio, so the first true
                            // flag wins and anything else is a plain file; the thumbnail is null
                            // until one exists for that id.
                            ComposerStaged(
                                it.id,
                                when {
                                    it.file.isImage -> ComposerStaged.Kind.Image
                                    it.file.isVideo -> ComposerStaged.Kind.Video
                                    it.file.isAudio -> ComposerStaged.Kind.Audio
                                    else -> ComposerStaged.Kind.File
                                }, it.file.filename, thumbs[it.id]
                            )
                        },
                    onRemovePending = { id ->
                        files.value = files.value.filterNot { it.id == id }
                        thumbs.remove(id)
                    },
                    recording =
                        dictationStartValue?.let { start ->
                            ComposerRecording(start, onCancel = {
                                dictation.cancel()
                                draft.value = dictationBase.value
                                dictationStart.value = null
                            }, onStop = {
                                scope.launch { DictationRun(dictation, draft, dictationBase, dictationStart, composerFocus) }
                            })
                        },
                    // Offered only while an agent run is live.
                    onStop = if (store.hasLiveRun) { { store.stopRun() } } else null,
                    sendContent = {
                        SendLabel(store)
                    },
                )
            }
        }
    }
}

/**
 * Send button content: the wordmark in upper case beside a send icon; the icon has no content
 * description, so the text alone labels it.
 */
@Composable
private fun SendLabel(store: AgentChatStore) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(store.info.wordmark.uppercase(), fontWeight = FontWeight.SemiBold)
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}

/**
 * Finishes a dictation run: the recognised text is written into the draft after
 * the text it started from, and the composer takes focus again.
 */
private suspend fun DictationRun(
    dictation: Dictation,
    draft: MutableState<String>,
    dictationBase: MutableState<String>,
    dictationStart: MutableState<Long?>,
    composerFocus: FocusRequester,
) {
    // The base is read before record() is called, so the result is joined to the text from when
    // dictation began.
    val base = dictationBase.value
    when (val partial = dictation.record()) {
        is Dictation.Partial.Final -> {
            // A final result also becomes the new base, so later text builds on it.
            draft.value = joinedTranscript(base, partial.text)
            dictationBase.value = draft.value
        }
        is Dictation.Partial.Streaming -> {
            // A streaming result is shown in the draft but the base is left unchanged.
            draft.value = joinedTranscript(base, partial.text)
        }
        Dictation.Partial.NONE -> {
            // Ended with no text; rebase on the current draft.
            dictationBase.value = draft.value
        }
    }
    // Clearing the start time ends the recording UI whatever the outcome was.
    dictationStart.value = null
    composerFocus.requestFocus()
}

/**
 * Submits the composer draft. The staged files, their thumbnails and the inline
 * mentions are consumed here.
 */
private fun sendMessage(
    files: MutableState<List<AgentChatStore.PendingFile>>,
    thumbs: SnapshotStateMap<String, Bitmap>,
    scope: CoroutineScope,
    mentions: MutableState<List<AgentRunMention>>,
    store: AgentChatStore,
    draft: MutableState<String>,
    text: String,
) {
    // Snapshots taken before clearing, so the launched send still gets what was staged.
    val attachments = files.value
    val pending = mentions.value
    // Consume the staged attachments and their thumbnails.
    files.value = emptyList()
    // Every thumbnail is dropped, matching the now empty file list.
    thumbs.clear()
    // The sent mentions belong to the consumed draft; clear for the next.
    mentions.value = emptyList()
    // The send runs in the view's coroutine scope; the state holders are passed along with the
    // snapshots, so SendDraft can write to the draft, files and mentions itself.
    scope.launch { SendDraft(store, text, attachments, pending, files, draft, mentions) }
}

/**
 * A scrolling row of the matched mention hits.
 *
 * @param onPick completes the draft with the picked hit.
 */
@Composable
private fun MentionPopup(hits: List<AgentMentionHit>, onPick: (AgentMentionHit) -> Unit) {
    // Remembered so the scroll position holds while the hits update.
    val listState = rememberLazyListState()
    LazyRow(
        state = listState,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Mention autocomplete" },
    ) { Chips(hits, onPick) }
}

/**
 * Emits one chip per hit into the enclosing LazyRow.
 */
private fun LazyListScope.Chips(hits: List<AgentMentionHit>, onPick: (AgentMentionHit) -> Unit) {
    // Keys keep each chip's identity as the hit list changes; LazyRow needs them to be unique, so
    // two hits with the same id would fail.
    items(hits, key = { it.id }) { hit ->
        FilterChip(
            onClick = { onPick(hit) },
            label = {
                Text(
                    "@" + hit.name,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            },
            selected = false,
            shape = CircleShape,
        )
    }
}
