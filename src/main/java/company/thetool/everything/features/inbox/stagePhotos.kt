/*
 * Stages the first ten picked URIs, or only one on channel X.
 */
package company.thetool.everything.features.inbox

import android.content.Context
import android.net.Uri

internal suspend fun InboxComposerTools.stagePhotos(uris: List<Uri>, convo: InboxConversation, context: Context) {
    val limit = if (convo.channel == InboxChannel.X) 1 else 10
    // URIs for which readPicked returns null still count toward the limit.
    uris.take(limit).forEach { uri ->
        readPicked(context, uri)?.let { stage(it) }
    }
}
