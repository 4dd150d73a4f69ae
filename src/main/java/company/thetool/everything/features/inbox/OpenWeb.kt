package company.thetool.everything.features.inbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import company.thetool.everything.ui.MainActivity

/** Opens [url] in the browser; from outside the activity it starts a new task. */
fun openWeb(context: Context, url: String) {
    (context as? MainActivity)?.openExternal(url) ?: runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
