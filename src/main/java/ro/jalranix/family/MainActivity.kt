/*
 * Shows the web app in a WebView loaded from the first configured server URL, and swaps it for an
 * offline card with a retry button when the main page fails to load. The three WebViewClient
 * callbacks share loadFailed: onPageStarted clears it, onReceivedError sets it through
 * showOffline(true), and onPageFinished, which follows an error for the same load, restores the
 * page only while it is still clear. On each launch it also schedules the daily reminder, asks for
 * notification permission where needed, and lets the page store an API token that the daily worker
 * sends.
 */
package ro.jalranix.family

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var layoutOffline: View
    private lateinit var pbOfflineLoading: View
    // Set by an error of the current load, so that its onPageFinished keeps the offline card.
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)!!
        layoutOffline = findViewById(R.id.layoutOffline)!!
        pbOfflineLoading = findViewById(R.id.pbOfflineLoading)!!

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Only the @JavascriptInterface methods are visible to the page.
        webView.addJavascriptInterface(this, "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // A new load, including a retry, starts clean so that its finish can bring the
                // page back.
                loadFailed = false
            }

            // This form is called for main-frame errors only.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                Log.w(TAG, "Eroare la încărcarea $failingUrl: $description")
                showOffline(true)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!loadFailed) showOffline(false)
            }
        }
        // The spinner stays visible until the reload's error or finish calls showOffline, which
        // hides it.
        findViewById<View>(R.id.btnOfflineRetry)!!.setOnClickListener {
            pbOfflineLoading.visibility = View.VISIBLE
            webView.reload()
        }
        webView.loadUrl(DailyTaskWorker.serverUrls(this).first())

        DailyNotificationScheduler.scheduleDailyReminder(this)
        // Without this permission the 10:00 notification never shows on Android 13 and later.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /**
     * Also writes loadFailed, so showOffline(false) clears the flag as well as switching the
     * views.
     */
    private fun showOffline(offline: Boolean) {
        loadFailed = offline
        webView.visibility = if (offline) View.GONE else View.VISIBLE
        layoutOffline.visibility = if (offline) View.VISIBLE else View.GONE
        pbOfflineLoading.visibility = View.GONE
    }

    /** Called by the web app as Android.saveApiToken(token); the daily worker sends it as X-API-Token. */
    @JavascriptInterface
    fun saveApiToken(token: String) {
        // Uses the preferences file and key constants from DailyTaskWorker so that the worker
        // reads this value; apply() persists it asynchronously.
        getSharedPreferences(DailyTaskWorker.PREFS_NAME, MODE_PRIVATE).edit()
            .putString(DailyTaskWorker.KEY_API_TOKEN, token).apply()
        Log.d(TAG, "Token-ul API a fost salvat.")
    }

    companion object {
        const val TAG = "MainActivity"
    }
}
