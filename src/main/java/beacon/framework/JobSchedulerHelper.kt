/*
 * Schedules a one-shot JobScheduler job that runs the given service as soon as the system allows.
 * The job id is read from the config, which scheduleJob requires to be a JobIdConfig. If the
 * JobScheduler system service cannot be obtained, nothing is scheduled and only a log line is
 * written.
 */
package beacon.framework

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import app.beacon.log

class JobSchedulerHelper(context: Context) {
    interface JobConfig

    class JobIdConfig(val jobId: Int) : JobConfig

    /**
     * Holding the application context means the helper keeps no reference to an activity passed
     * in.
     */
    private val context: Context = context.applicationContext

    fun scheduleJob(
            serviceClass: Class<out Service>,
            config: JobConfig
    ) {
        ContextCompat.getSystemService(context, JobScheduler::class.java)?.let {
            // Any other JobConfig implementation fails this cast with a ClassCastException.
            val job =
                    JobInfo.Builder(
                                    (config as JobIdConfig).jobId,
                                    ComponentName(context, serviceClass)
                            )
                            .apply {
                                setPersisted(false)
                                // A latency and deadline of 1 ms make the job eligible almost at
                                // once, and setPersisted(false) keeps it from surviving a reboot.
                                setMinimumLatency(1)
                                setOverrideDeadline(1)
                            }
                            .build()

            log("Scheduling job")

            it.schedule(job)
            // Returning here skips the failure log below.
            return
        }

        log("Unable to get JobScheduler")
    }
}
