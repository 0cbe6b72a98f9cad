/*
 * Keeps a persisted, periodic 15-minute job in step with the parent session. It runs only while a
 * session exists and is cancelled otherwise. Each run polls the inbox once on a background thread
 * and opens a call alarm from the poll's callback.
 */
package tm.freedu.nux

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

class NuxPollJob : JobService() {

    companion object {
        private const val JOB_ID = 4711

        fun sync(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            // Опрос нужен только при сессии связи с родителем.
            if (!NuxStore.hasSession(c)) {
                js.cancel(JOB_ID)
                return
            }
            js.schedule(JobInfo.Builder(JOB_ID, ComponentName(c, NuxPollJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60_000L)
                .build())
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val ctx = applicationContext
        Thread {
            val res = try {
                NuxInbox.pollOnce(ctx, 0) { _ ->
                    NuxAlarm.open(ctx, "call", NuxText.get(ctx, "call_text"),
                        NuxText.get(ctx, "call_title"), false)
                }
            } catch (_: Exception) {
                NuxInbox.Res.ERR
            }
            // AUTH re-runs sync, which cancels the job if hasSession now reports no session.
            if (res == NuxInbox.Res.AUTH) {
                sync(ctx)
            }
            // Only ERR, including a thrown exception, asks the scheduler to retry.
            jobFinished(params, res == NuxInbox.Res.ERR)
        }.apply { isDaemon = true; name = "nux-inbox-job" }.start()
        // Returning true keeps the job running until the thread calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
