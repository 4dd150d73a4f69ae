package company.thetool.everything.features.inbox

import android.content.Context

/**
 * Opens a media item of a message's media stack.
 */
internal suspend fun openMessageMedia(
    context: Context,
    media: InboxMessageMedia,
) = openFile(context, media)
