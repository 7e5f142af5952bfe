/*
 * Hosts a WebView on the configured home page and registers the activity itself as the page's
 * bridge object named DeviceHost. File tool calls are forwarded to DeviceHost.execute with the
 * argument text parsed as JSON. Questions block the calling bridge thread while a dialog runs on
 * the UI thread. The two sides share a result holder and an elapsed-time holder, guarded by the
 * result holder's monitor.
 */
package com.bravilio.popoai

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 入口：WebView 打开 home_url 页面，并以 "DeviceHost" 之名把本 Activity 交给页面作桥接对象。
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        // JavaScript is enabled and the interface is registered before loadUrl, so the bridge is
        // already present when the page first loads.
        webView.addJavascriptInterface(this, "DeviceHost")
        webView.loadUrl(getString(R.string.home_url))
    }

    /** 页面调用本机文件工具：args 为 JSON 对象文本，返回 DeviceHost 的 JSON 结果文本。 */
    @JavascriptInterface
    fun execute(tool: String, args: String): String = DeviceHost.execute(this, tool, JSONObject(args)).toString()

    /** 页面向用户提问：在 UI 线程弹框，本（桥接）线程等到用户回答或 durationMs 超时。 */
    @JavascriptInterface
    fun ask(title: String, message: String, isEnt: Boolean, value: String, description: String, durationMs: Long): String {
        val startTime = System.currentTimeMillis()
        // endTime is the one deadline used both by the waiting loop below and by the dialog's
        // auto-dismiss; for example, a start of 1000 with a duration of 300 gives 1300.
        val endTime = startTime + durationMs
        val resultRef = Ref.ObjectRef<Any?>()
        val elapsedRef = Ref.LongRef()
        runOnUiThread(MainActivityRunnable(this, startTime, endTime, resultRef, elapsedRef, durationMs, title, message, isEnt, value, description))
        // Every answer is non-null (text, true or false), so null means still unanswered.
        // Re-checking after each wake copes with spurious wakeups and with an answer that arrived
        // before the wait began.
        synchronized(resultRef) {
            while (resultRef.element == null) {
                val left = endTime - System.currentTimeMillis()
                if (left <= 0) return JSONObject().put("ok", false).put("error", "等待用户回应超时").toString()
                (resultRef as Object).wait(left)
            }
            // result is the entered text, true for OK without an entry, or false for Cancel.
            // elapsed is the time in milliseconds from startTime to the click.
            return JSONObject().put("ok", true).put("result", resultRef.element).put("elapsed", elapsedRef.element).toString()
        }
    }

    companion object {
        /** 在 UI 线程弹出对话框；用户的回答与用时写入 resultRef / elapsedRef，并唤醒等待者。 */
        fun runAction(
            activity: MainActivity, startTime: Long, endTime: Long, resultRef: Ref.ObjectRef<Any?>, elapsedRef: Ref.LongRef,
            durationMs: Long, title: String, message: String, isEnt: Boolean, value: String, description: String
        ) {
            // Returning here shows no dialog, so the waiting caller ends by timing out.
            if (activity.isFinishing || System.currentTimeMillis() >= endTime) return
            val entry = if (isEnt) EditText(activity).apply { setText(value); hint = description } else null
            // answer takes the same monitor as the waiter, so setting the result and notifying
            // cannot slip in between the waiter's null check and its wait.
            fun answer(result: Any) = synchronized(resultRef) {
                resultRef.element = result
                elapsedRef.element = System.currentTimeMillis() - startTime
                (resultRef as Object).notifyAll()
            }
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(entry)
                .setPositiveButton(android.R.string.ok) { _, _ -> answer(entry?.text?.toString() ?: true) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> answer(false) }
                .show()
            // 超时未答则自行关闭（durationMs 自 startTime 起算，即 endTime）。
            Handler(Looper.getMainLooper()).postDelayed({ dialog.dismiss() }, endTime - System.currentTimeMillis())
        }
    }
}
