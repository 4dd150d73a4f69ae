package company.thetool.everything.features.automation

import android.content.Context
import android.content.Intent
import android.net.Uri
import company.thetool.everything.features.sequences.intentFor

/** Opens [url] in the app that handles it (browser, player); nothing happens when none does. */
fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(intentFor(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
