package company.thetool.everything.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import company.thetool.everything.ui.MainActivity

/**
 * The target of a notification tap: hands the push's destination to [PushRouting], brings the
 * app forward (the shell then opens the destination) and finishes at once.
 */
class NotificationOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushRouting.post(intent?.getStringExtra(EXTRA_PATH))
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        finish()
    }

    companion object {
        const val EXTRA_PATH = "path"

        /** The tap intent for a push that opens [path]; a null path only opens the app. */
        fun intent(context: Context, path: String?): Intent =
            Intent(context, NotificationOpenActivity::class.java)
                .putExtra(EXTRA_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
