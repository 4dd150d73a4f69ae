package company.thetool.everything.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Runs one update pass; a false result or a throw asks WorkManager to retry. */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (runCatching { AppUpdater.run(applicationContext) }.getOrDefault(false))
            Result.success() else Result.retry()
}
