/*
 * Robolectric tests for the activity's startup and for its blocking ask bridge method. Because ask
 * waits for an answer, each test calls it on a background thread. The test then pumps the main
 * looper until the dialog appears, clicks a button or lets time pass, and reads the JSON the
 * waiting call returns.
 */
package com.bravilio.popoai

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)!!
    private val bridge = shadowOf(webView).getJavascriptInterface("DeviceHost") as MainActivity

    @Test
    fun startOpensHomePageWithBridge() {
        // The package's launcher intent must resolve to this activity.
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(activity, bridge)
        // This is the value the home_url resource is expected to hold.
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
    }

    /** Asks from a second thread, as the page's bridge thread does, and hands back the shown dialog. */
    private fun ask(isEnt: Boolean, durationMs: Long): Pair<CompletableFuture<String>, AlertDialog> {
        // supplyAsync runs ask off the test thread, leaving the test thread free to idle the main
        // looper that shows the dialog.
        val answer = CompletableFuture.supplyAsync {
            bridge.ask("标题", "问题", isEnt, "默认", "提示", durationMs)
        }
        while (true) {
            // Polling is needed because the dialog task is posted only once the background thread
            // reaches runOnUiThread.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return answer to it }
            Thread.sleep(10)
        }
    }

    @Test
    fun typedAnswerComesBack() {
        val (answer, dialog) = ask(true, 30_000)
        val entry = shadowOf(dialog).view as EditText
        assertEquals("默认", entry.text.toString())
        assertEquals("提示", entry.hint)
        entry.setText("你好")
        // The sleep makes elapsed at least 100 ms, which is checked below.
        Thread.sleep(100)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val json = JSONObject(answer.get())
        assertTrue(json.getBoolean("ok"))
        assertEquals("你好", json.getString("result"))
        assertTrue(json.getLong("elapsed") in 100 until 30_000)
    }

    @Test
    fun cancelWithoutEntryComesBackFalse() {
        val (answer, dialog) = ask(false, 30_000)
        // Without an entry, no view is set on the dialog.
        assertEquals(null, shadowOf(dialog).view)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val json = JSONObject(answer.get())
        assertTrue(json.getBoolean("ok"))
        assertFalse(json.getBoolean("result"))
    }

    @Test
    fun unansweredQuestionTimesOut() {
        val (answer, dialog) = ask(true, 300)
        // Advancing the looper clock by 300 ms fires the auto-dismiss. The waiting thread measures
        // real time, so answer.get returns only once its own deadline has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(dialog.isShowing)
        val json = JSONObject(answer.get())
        assertFalse(json.getBoolean("ok"))
        assertEquals("等待用户回应超时", json.getString("error"))
    }
}
