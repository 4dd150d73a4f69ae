package company.thetool.everything.features.agent

import android.content.Context

/** [openUrl] bound to a context. */
internal class OpenUrlAction(private val context: Context) : (String) -> Unit {
    /**
     * As a (String) -> Unit, this passes anywhere a URL callback is expected.
     */
    override fun invoke(url: String) {
        openUrl(context, url)
    }
}
