/*
 * Holds process-wide state for the app: a static handle to the running Application, shared log
 * tags and intent keys, a build flavor read from the version string, and scheduling of the diary
 * upload job. attachBaseContext installs MultiDex first, then onCreate sets the flavor, starts
 * Crashlytics and stores the instance.
 */
package world.trav

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.multidex.MultiDex
import cc.jalralix.trav.services.UploadDiaryService
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

class App : Application() {

    companion object {

        /**
         * lateinit and set at the end of onCreate, so reading instance any earlier throws.
         */
        private lateinit var INSTANCE: App
        val instance: App
            @JvmName("instance") get() = INSTANCE
        fun getInstance() = INSTANCE

        val LOG_I = "trav_info"
        val LOG_SERVICE = "trav_service"
        val DIARY = "diary"
        val DIARY_ID = "diaryId"

        var PRODUCT_FAVOR= ""
        val DEVELOPMENT_FAVOR ="development"
        val PRODUCTION_FAVOR = "production"
        val STAGING_FAVOR = "staging"

        val versionName: String
            get() = "2.0.7"

        fun initProductFavor() {
            // Picks the flavor from the last character of versionName, ignoring case: a trailing d
            // gives development, s gives staging, and anything else gives production. For 2.0.7
            // the last character is 7, so the flavor is production.
            when (versionName.substring(versionName.length-1).toLowerCase()) {
                "d"-> PRODUCT_FAVOR= DEVELOPMENT_FAVOR
                "s"-> PRODUCT_FAVOR= STAGING_FAVOR
                else -> PRODUCT_FAVOR= PRODUCTION_FAVOR
            }
        }

        val isDevelopmentFavor: Boolean
            get() {
                // Computes the flavor if it has not been set yet, so this check also works when
                // read before App.onCreate.
                if (PRODUCT_FAVOR== "")
                    initProductFavor()
                return PRODUCT_FAVOR== DEVELOPMENT_FAVOR
            }

        private var UPLOAD_DIARY_JOB = 1
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        fun getJobScheduler(context: Context): JobScheduler {
            return context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        }

        fun scheduleUploadDiaryJob(context: Context) {
            // start a periodic job to upload diaries
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Because the job id UPLOAD_DIARY_JOB is reused, a later schedule replaces the
                // earlier job. Retries back off exponentially from 5000 ms. Below Android M
                // nothing is scheduled.
                val builder = JobInfo.Builder(
                        App.UPLOAD_DIARY_JOB,
                        ComponentName(context, UploadDiaryService::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(1000)
                        .setBackoffCriteria(5000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                getJobScheduler(context).schedule(builder.build())
            }
        }

        fun cancelUploadDiaryJob(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Cancels every job this app has scheduled, not only the upload job.
                getJobScheduler(context).cancelAll()
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must run here, before onCreate, so that classes in secondary dex files can load.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        initProductFavor()
        Fabric.with(this, Crashlytics())
        INSTANCE = this
    }
}
