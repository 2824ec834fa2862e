/*
 * Works out how long it is until the next 10:00 local time and queues one DailyTaskWorker run
 * after that delay, which also needs a network connection. Each call replaces any pending run
 * under the same unique name, so only one run is ever queued. The worker calls this again after
 * each run that does not throw, and that keeps the daily chain going.
 */
package ro.jalranix.family

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

object DailyNotificationScheduler {
    private const val WORK_NAME = "DailyToDoNotificationWork"
    private const val TAG = "DailyScheduler"

    fun scheduleDailyReminder(context: Context) {
        val currentDate = Calendar.getInstance()
        // Starts from the current date and sets the time to exactly 10:00:00.000.
        val dueDate = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 10)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Dacă suntem deja după ora 10:00 AM astăzi, programăm pentru mâine la ora 10:00 AM
        if (currentDate.after(dueDate)) {
            // If the time is 10:00:00.500, the current time is after the due time, so the run
            // moves to tomorrow. If both match to the millisecond, after() is false and the delay
            // is 0.
            dueDate.add(Calendar.DAY_OF_YEAR, 1)
        }

        val timeDiffMillis = dueDate.timeInMillis - currentDate.timeInMillis
        val hours = TimeUnit.MILLISECONDS.toHours(timeDiffMillis)
        // The whole hours are already counted in hours, so minutes keeps only the rest: 5,400,000
        // ms logs as 1h 30m.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timeDiffMillis) % 60
        Log.d(TAG, "Următoarea notificare ToDo programată peste: ${hours}h ${minutes}m (la ${dueDate.time})")

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The network constraint can push the real start past 10:00 while the device is offline.
        val dailyWorkRequest = OneTimeWorkRequest.Builder(DailyTaskWorker::class.java)
            .setInitialDelay(timeDiffMillis, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .addTag("todo_daily_10am")
            .build()

        // Înregistrăm lucrarea sub un nume unic, înlocuind programarea veche
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            dailyWorkRequest
        )
    }
}
