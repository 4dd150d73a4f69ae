package company.thetool.everything

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import company.thetool.everything.ui.kit.ImageLoading
import company.thetool.everything.update.UpdateWorker
import java.util.concurrent.TimeUnit

/** The Application: process-wide [context], the app's [prefs] and the [secure] store for the session. */
class EverythingApp : Application(), Configuration.Provider, SingletonImageLoader.Factory {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** Every image the app shows loads through the kit's loader (caches, the bearer header for our own host). */
    override fun newImageLoader(context: PlatformContext): ImageLoader = ImageLoading.loader(context)

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Direct (non-store) builds update themselves: one check a day while the network is up.
        if (BuildConfig.SELF_UPDATE) {
            val check = PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("self-update", ExistingPeriodicWorkPolicy.KEEP, check)
        }
    }

    companion object {
        private lateinit var instance: EverythingApp

        val context: Context get() = instance.applicationContext

        val prefs: SharedPreferences get() = context.getSharedPreferences("everything", Context.MODE_PRIVATE)

        /** Private to the app; holds the auth session. */
        val secure: SharedPreferences get() = context.getSharedPreferences("everything.secure", Context.MODE_PRIVATE)
    }
}
