package company.thetool.everything.features.inbox

import android.content.Context
import android.net.Uri

/** Adds gallery results below the composer as removable chips. */
internal suspend fun stagePickedFiles(uris: List<Uri>, context: Context, tools: InboxComposerTools) {
	// Unreadable picks are skipped silently; the rest are staged in list order.
	uris.forEach { uri -> readPicked(context, uri)?.let { tools.stage(it) } }
}
