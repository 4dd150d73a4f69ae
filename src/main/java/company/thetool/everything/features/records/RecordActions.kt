/*
 * Turns record fields into Android side effects. Each launch builds an implicit intent and adds
 * FLAG_ACTIVITY_NEW_TASK so a non-Activity Context can start it. It wraps startActivity in
 * runCatching, so a missing handler app fails silently. Copy writes to the clipboard and shows a
 * toast instead.
 */
package company.thetool.everything.features.records

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import company.thetool.everything.ui.kit.Toasts
import java.io.File

/** Side effects for records (open link, call, mail, copy, share). */
object RecordActions {

    fun open(context: Context, url: String?) {
        // A null from RecordFormat.url ends the call before any intent is built.
        val target = RecordFormat.url(url) ?: return
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun dial(context: Context, number: String) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:${RecordFormat.dialable(number)}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun mail(context: Context, to: String) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun copy(context: Context, text: String, toast: String = "Copied to clipboard") {
        // If there is no clipboard service, the call returns early and shows no toast.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("text", text))
        Toasts.show(toast)
    }

    fun shareCsv(context: Context, name: String, csv: String) {
        // writeText replaces any earlier cache file with the same name.
        val file = File(context.cacheDir, "$name.csv")
        // A failed cache write does not stop the share.
        runCatching { file.writeText(csv) }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_SUBJECT, "$name.csv")
            // The CSV content travels in the intent as its text extra.
            putExtra(Intent.EXTRA_TEXT, csv)
        }
        runCatching {
            context.startActivity(
                Intent.createChooser(send, "Download").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
