/*
 * Robolectric tests that drive MainActivity and the daily worker against a local HttpServer. Tests
 * point the app at URLs under that server with useServers, and serve registers a path that answers
 * with a fixed status and body while recording the token header of each request. runDailyWork
 * fires the scheduled work through the WorkManager test driver and waits until the work has
 * replaced itself, after which the posted notification is read back. Each test gets a fresh server
 * and test WorkManager, and the server is stopped after it.
 */
package ro.jalranix.family

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToDoFamilyTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, read back later from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * One entry per request to any served path, null when the header is absent, so its size counts
     * the requests that reached this server.
     */
    private val sentTokens = mutableListOf<String?>()
    private lateinit var workManager: WorkManager

    @Before
    fun setUp() {
        // Swaps in a test WorkManager whose delays and constraints are released by the test
        // driver; getInstance must come after this call to get it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        workManager = WorkManager.getInstance(context)
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    /** Serves [body] with [code] under the base URL that it returns. */
    private fun serve(path: String, code: Int, body: String): String {
        server.createContext(path) { exchange ->
            sentTokens += exchange.requestHeaders.getFirst("X-API-Token")
            // The length header is the byte count, not the character count, since bodies can hold
            // multi-byte characters.
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        return "http://127.0.0.1:${server.address.port}$path"
    }

    private fun useServers(vararg bases: String) =
        context.getSharedPreferences("ToDoAppPrefs", 0).edit().putString("server_urls", bases.joinToString(",")).commit()

    /**
     * single() fails unless exactly one work exists under the unique name, which holds only while
     * scheduling replaces earlier work.
     */
    private fun dailyWork() = workManager.getWorkInfosForUniqueWork("DailyToDoNotificationWork").get().single()

    /** Schedules the daily work and runs it as if 10:00 had come with a network. */
    private fun runDailyWork() {
        DailyNotificationScheduler.scheduleDailyReminder(context)
        val id = dailyWork().id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Both the network constraint and the delay until 10:00 must be released before the work
        // can run.
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        // The worker runs on its own thread; it ends by replacing itself with the next day's work.
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 20 ms, for at most 30 seconds, until the unique work has a new id.
        while (dailyWork().id == id && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().state)
        assertNotEquals(id, dailyWork().id)
    }

    private fun notification() = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1001)

    @Test
    fun launchLoadsFirstServerAndStartsDailyChain() {
        // The second URL is never contacted; only the first is loaded.
        useServers("http://127.0.0.1:8080/", "https://example.invalid")
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)!!
        // The trailing slash of the configured URL is expected to be dropped.
        assertEquals("http://127.0.0.1:8080", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().state)
    }

    @Test
    fun loadErrorShowsOfflineCardAndRetryReloads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val card = activity.findViewById<View>(R.id.layoutOffline)!!
        val progress = activity.findViewById<View>(R.id.pbOfflineLoading)!!
        val client = shadowOf(webView).webViewClient
        // Same order as a failing load on a device: started, error, then finished, which must not
        // bring the page back.
        client.onPageStarted(webView, "u", null)
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "u")
        client.onPageFinished(webView, "u")
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(webView.visibility, card.visibility))

        activity.findViewById<View>(R.id.btnOfflineRetry)!!.performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        // Exactly one reload call from the retry button.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // A successful reload restores the page and hides both the card and the spinner.
        client.onPageStarted(webView, "u", null)
        client.onPageFinished(webView, "u")
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(webView.visibility, card.visibility, progress.visibility))
    }

    @Test
    fun tokenFromPageIsSentByWorker() {
        useServers(serve("/a", 200, "[]"))
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)!!
        (shadowOf(webView).getJavascriptInterface("Android") as MainActivity).saveApiToken("secret-1")
        runDailyWork()
        // Exactly one request reached the server, carrying the saved token.
        assertEquals(listOf("secret-1"), sentTokens)
    }

    @Test
    fun scheduleIsDueAtNextTenWithNetworkAndReplacesEarlier() {
        DailyNotificationScheduler.scheduleDailyReminder(context)
        val first = dailyWork()
        // A second call replaces the first, so a new id shows the old work is gone.
        DailyNotificationScheduler.scheduleDailyReminder(context)
        val work = dailyWork()
        assertNotEquals(first.id, work.id)
        assertTrue("todo_daily_10am" in work.tags)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertTrue(work.initialDelayMillis <= 24 * 3600 * 1000L)
        // The 30-second margin keeps small offsets between scheduling and this check from moving
        // the result out of the 10:00 minute, e.g. a due time of 09:59:59 becomes 10:00:29.
        val due = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + work.initialDelayMillis + 30_000 }
        assertEquals(listOf(10, 0), listOf(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE)))
    }

    @Test
    fun pendingTasksBecomeNotificationThatOpensApp() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val tasks = JSONArray()
        // Fixture: six pending tasks due today, four without status whose due date is empty or
        // long past, one done and one expired, then a bare number 7 that is not an object; only
        // the first ten are expected to be counted.
        for (i in 1..6) tasks.put(JSONObject().put("title", "Azi $i").put("status", "pending").put("due_date", "$today 18:00"))
        for (i in 1..4) tasks.put(JSONObject().put("title", "General $i").put("due_date", if (i == 1) "" else "2000-01-01"))
        tasks.put(JSONObject().put("title", "Gata").put("status", "done").put("due_date", today))
        tasks.put(JSONObject().put("title", "Expirat").put("status", "expired")).put(7)
        useServers(serve("/a", 200, tasks.toString()))
        runDailyWork()

        val extras = notification().extras
        assertEquals("📋 Agenda Zilei — ToDo Family", extras.getString("android.title"))
        assertEquals("Ai 6 sarcini azi și 4 generale.", extras.getString("android.text"))
        // At most four tasks due today and three general ones are listed, the rest summed up: 6 -
        // 4 = 2 and 4 - 3 = 1.
        assertEquals(
            "🎯 PROGRAMATE PENTRU AZI (6):\n• Azi 1\n• Azi 2\n• Azi 3\n• Azi 4\n  + încă 2 sarcini...\n\n" +
                "📌 GENERALE / ACTIVE (4):\n• General 1\n• General 2\n• General 3\n  + încă 1 sarcini...",
            extras.getCharSequence("android.bigText").toString()
        )
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification().contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun noActiveTasksPostsNothing() {
        useServers(serve("/a", 200, """[{"title": "Gata", "status": "done"}]"""))
        runDailyWork()
        // With only a done task, no notification is posted under the id read by notification().
        assertNull(notification())
    }

    @Test
    fun failingServersFallBackInOrder() {
        // Trace: /a answers 500, /b answers 200 with an object instead of an array, port 1 refuses
        // the connection, and /c returns one task with neither status nor due date, counted as
        // general. Only /a, /b and /c reach this server, hence three recorded tokens.
        useServers(serve("/a", 500, "[]"), serve("/b", 200, "{}"), "http://127.0.0.1:1", serve("/c", 200, """[{"title": "Lapte"}]"""))
        runDailyWork()
        assertEquals("Ai 1 sarcini generale în așteptare.", notification().extras.getString("android.text"))
        assertEquals(3, sentTokens.size)
    }

    @Test
    fun allServersFailingPostsNothingAndReschedules() {
        useServers(serve("/a", 404, "[]"), "http://127.0.0.1:1")
        // runDailyWork itself asserts that the next day's work was enqueued even though every
        // server failed.
        runDailyWork()
        assertNull(notification())
    }
}
