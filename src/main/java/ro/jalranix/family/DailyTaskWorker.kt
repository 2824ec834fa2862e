/*
 * A WorkManager coroutine worker that runs on the IO dispatcher. It fetches pending tasks as a
 * JSON array from a list of servers tried in order, sorts them into tasks due today and others,
 * and posts one summary notification. The server list and the API token come from the same
 * SharedPreferences file. Each run that does not throw reschedules the next day through
 * DailyNotificationScheduler, and it does so whether or not the fetch worked.
 */
package ro.jalranix.family

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class DailyTaskWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val TAG = "DailyTaskWorker"
        const val CHANNEL_ID = "todo_daily_reminders"
        const val CHANNEL_NAME = "Memento Zilnic ToDo (10:00 AM)"
        const val NOTIFICATION_ID = 1001
        const val PREFS_NAME = "ToDoAppPrefs"
        const val KEY_API_TOKEN = "api_token"
        // Comma-separated server base URLs, tried in order; the given servers when missing.
        const val KEY_SERVER_URLS = "server_urls"

        fun serverUrls(context: Context): List<String> =
            (context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SERVER_URLS, null)
                ?: "https://todo-server.example,https://192.168.0.22").split(",").map { it.trim().trimEnd('/') }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "DailyTaskWorker a pornit la ora 10:00 AM...")
            // Android 8 and later need the channel before any notify call. Creating an existing
            // channel ID again does not reset the user's settings for it.
            createNotificationChannel()

            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A null or blank token means no token header is sent.
            val token = sharedPref.getString(KEY_API_TOKEN, null)

            val tasksJsonArray = fetchTasks(token)
            // Null means every endpoint failed. The run still returns success and reschedules.
            if (tasksJsonArray != null) {
                processAndNotify(tasksJsonArray)
            } else {
                Log.w(TAG, "Nu s-au putut prelua sarcinile nici local, nici extern.")
            }

            // Reprogramăm pentru ziua următoare
            DailyNotificationScheduler.scheduleDailyReminder(context)

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Eroare în DailyTaskWorker: ${e.message}", e)
            // An exception skips the reschedule call, so the next attempt comes from WorkManager's
            // retry backoff, not the 10:00 schedule.
            Result.retry()
        }
    }

    private fun fetchTasks(token: String?): JSONArray? {
        val endpoints = serverUrls(context).map { "$it/api/tasks?status_filter=pending" }

        // The first endpoint that answers 200 with a valid array wins, and the rest are not
        // contacted.
        for (urlStr in endpoints) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                if (!token.isNullOrBlank()) {
                    conn.setRequestProperty("X-API-Token", token)
                }

                // Reading responseCode sends the request. Any code other than 200 is logged and
                // the next endpoint is tried.
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()
                    // If the body is not a JSON array, the JSONException is caught below and the
                    // next endpoint is tried. The finally block still disconnects after this
                    // return.
                    return JSONArray(sb.toString())
                } else {
                    Log.w(TAG, "Endpoint $urlStr a returnat codul $code")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Eșec conectare la $urlStr: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }
        return null
    }

    private fun processAndNotify(tasksJsonArray: JSONArray) {
        // Format data de astăzi: "yyyy-MM-dd"
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // "Today" uses the device's default time zone, and due dates are compared as text
        // prefixes.
        val todayStr = dateFormat.format(Date())

        val todayTasks = mutableListOf<String>()
        val otherTasks = mutableListOf<String>()

        for (i in 0 until tasksJsonArray.length()) {
            // Entries that are not JSON objects are skipped.
            val item = tasksJsonArray.optJSONObject(i) ?: continue
            val status = item.optString("status", "pending")
            // A missing status counts as pending. Done and expired tasks are left out here even
            // though the query already asks the server for pending ones.
            if (status == "done" || status == "expired") continue

            val title = item.optString("title", "Sarcină")
            val dueDateStr = item.optString("due_date", "").trim()

            // A due_date such as "<today>T09:00" counts as today. An empty due_date never matches,
            // so undated tasks go to the general list.
            if (dueDateStr.startsWith(todayStr)) {
                todayTasks.add(title)
            } else {
                otherTasks.add(title)
            }
        }

        val totalToday = todayTasks.size
        val totalOther = otherTasks.size

        // With nothing in either list, no notification is posted.
        if (totalToday == 0 && totalOther == 0) {
            Log.d(TAG, "Nu există sarcini active pentru azi sau generale. Notificare omisă.")
            return
        }

        // Construim conținutul notificării
        val title = "📋 Agenda Zilei — ToDo Family"
        // The one-line text shown when the notification is collapsed.
        val shortText = when {
            totalToday > 0 && totalOther > 0 -> "Ai $totalToday sarcini azi și $totalOther generale."
            totalToday > 0 -> "Ai $totalToday sarcini de rezolvat astăzi."
            else -> "Ai $totalOther sarcini generale în așteptare."
        }

        val sb = StringBuilder()
        if (totalToday > 0) {
            sb.append("🎯 PROGRAMATE PENTRU AZI ($totalToday):\n")
            // Lists at most 4 tasks for today. With 6, four bullets appear plus a line for the
            // remaining 2.
            for (task in todayTasks.take(4)) {
                sb.append("• $task\n")
            }
            if (totalToday > 4) {
                sb.append("  + încă ${totalToday - 4} sarcini...\n")
            }
        }

        if (totalOther > 0) {
            // The blank separator line appears only when both sections are present.
            if (totalToday > 0) sb.append("\n")
            sb.append("📌 GENERALE / ACTIVE ($totalOther):\n")
            // Lists at most 3 general tasks, and any further ones are counted on the next line.
            for (task in otherTasks.take(3)) {
                sb.append("• $task\n")
            }
            if (totalOther > 3) {
                sb.append("  + încă ${totalOther - 3} sarcini...\n")
            }
        }

        // trimEnd removes the last bullet's trailing newline.
        showNotification(title, shortText, sb.toString().trimEnd())
    }

    private fun showNotification(title: String, shortText: String, bigText: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(shortText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID replaces the previous day's notification if it is still showing.
        nm.notify(NOTIFICATION_ID, builder.build())
        Log.d(TAG, "Notificarea de ora 10:00 AM a fost afișată cu succes.")
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificări zilnice la ora 10:00 AM cu sarcinile programate pentru azi și generale."
            enableVibration(true)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }
}
