/*
 * Robolectric tests that drive the file tools as the page would: through the DeviceHost bridge on
 * the started activity's WebView. Each test checks the JSON replies and the files left under the
 * activity's files directory, where "~/" paths resolve. JUnit builds a fresh instance per test, so
 * each test gets its own activity and bridge. Helpers turn argument pairs into JSON text and check
 * failures by their error message.
 */
package com.bravilio.popoai

import android.content.Intent
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's part: every call goes through the bridge object that the started activity registered. */
@RunWith(RobolectricTestRunner::class)
class DeviceHostTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("DeviceHost") as MainActivity
    private val home = activity.filesDir

    /**
     * The pairs become a JSON object whose text is passed to execute, and the reply text is parsed
     * back, since the bridge carries only strings.
     */
    private fun call(tool: String, vararg args: Pair<String, Any>) = JSONObject(bridge.execute(tool, JSONObject(args.toMap()).toString()))

    private fun error(tool: String, vararg args: Pair<String, Any>): String {
        val json = call(tool, *args)
        assertFalse(json.getBoolean("ok"))
        return json.getString("error")
    }

    @Test
    fun writeAppendReadRoundTrip() {
        assertTrue(call("write_file", "path" to "~/notes/a.txt", "content" to "你好").getBoolean("ok"))
        assertTrue(call("append_file", "path" to "~/notes/a.txt", "content" to " world").getBoolean("ok"))
        val read = call("read_file", "path" to "~/notes/a.txt")
        assertEquals("你好 world", read.getString("content"))
        // The reported path is canonical, with "~" expanded to the files directory.
        assertEquals(File(home, "notes/a.txt").canonicalPath, read.getString("path"))
    }

    @Test
    fun rootsListingAndGlob() {
        val roots = call("list_roots")
        assertEquals(home.absolutePath, roots.getString("home"))
        assertEquals(home.absolutePath, roots.getJSONArray("roots").getString(0))

        // This relies on write_file without content still creating each file along with its
        // missing parent folders.
        for (name in listOf("d/b.txt", "d/A.txt", "d/z/c1.md", "d/z/c22.md")) call("write_file", "path" to "~/$name")
        val items = call("list_dir", "path" to "~/d").getJSONArray("items")
        // The folder z comes first, then the files ordered ignoring case, so A.txt comes before
        // b.txt.
        assertEquals(listOf("z", "A.txt", "b.txt"), (0 until items.length()).map { items.getJSONObject(it).getString("name") })
        assertEquals("不是文件夹或不存在", error("list_dir", "path" to "~/missing"))

        // The pattern matches c1.md despite the case difference and reaches into z; ? stands for
        // one character, so c22.md is left out.
        val files = call("glob_files", "path" to "~/d", "pattern" to "C?.m*").getJSONArray("files")
        assertEquals(1, files.length())
        assertTrue(files.getString(0).endsWith("/d/z/c1.md"))
    }

    @Test
    fun readSliceAndSearch() {
        call("write_file", "path" to "~/long.txt", "content" to "x".repeat(300) + "Needle" + "y".repeat(194))
        // Reading 200 characters from offset 250 of a 500-character file gives 50 x's, Needle at
        // 300 to 305, then 144 y's. truncated is true because 50 characters remain past 450.
        val read = call("read_file", "path" to "~/long.txt", "offset" to 250, "limit" to 200)
        assertEquals(500, read.getInt("size"))
        assertEquals("x".repeat(50) + "Needle" + "y".repeat(144), read.getString("content"))
        assertTrue(read.getBoolean("truncated"))
        // The error echoes the path as given, not expanded.
        assertEquals("文件不存在: ~/none.txt", error("read_file", "path" to "~/none.txt"))

        // The search finds the file in home with no path given, matching regardless of case at
        // index 300. The snippet spans 60 characters before the hit and 120 after it.
        val hit = call("search_text", "q" to "needle").getJSONArray("hits").getJSONObject(0)
        assertEquals(300, hit.getInt("index"))
        assertEquals("x".repeat(60) + "Needle" + "y".repeat(120), hit.getString("snippet"))
        // A whitespace-only value under the key query is refused.
        assertEquals("query 不能为空", error("search_text", "query" to " "))
    }

    @Test
    fun editReplacesOnceAllOrRefuses() {
        call("write_file", "path" to "~/e.txt", "content" to "a-b-a")
        // An ambiguous single replacement is refused and leaves the file unchanged, as the two
        // replacements later confirm.
        assertEquals("找到 2 处，请设 replace_all=true", error("edit_file", "path" to "~/e.txt", "old_text" to "a", "new_text" to "c"))
        assertEquals("未找到要替换的文本", error("edit_file", "path" to "~/e.txt", "old_text" to "q", "new_text" to "c"))
        assertEquals(1, call("edit_file", "path" to "~/e.txt", "old_text" to "b", "new_text" to "B").getInt("replacements"))
        // a-B-a becomes c-B-c.
        assertEquals(2, call("edit_file", "path" to "~/e.txt", "old_text" to "a", "new_text" to "c", "replace_all" to true).getInt("replacements"))
        assertEquals("c-B-c", File(home, "e.txt").readText())
    }

    @Test
    fun copyMoveDelete() {
        call("write_file", "path" to "~/f/one.txt", "content" to "1")
        call("copy_file", "src" to "~/f/one.txt", "dst" to "~/f/two.txt")
        assertEquals("1", File(home, "f/two.txt").readText())
        assertEquals("源文件不存在", error("copy_file", "src" to "~/f/none.txt", "dst" to "~/x.txt"))
        val same = File(home, "f/one.txt").canonicalPath
        // Copying or moving a file onto its own canonical path succeeds and leaves the content
        // intact.
        assertTrue(call("copy_file", "src" to "~/f/one.txt", "dst" to same).getBoolean("ok"))
        assertTrue(call("move_file", "src" to "~/f/one.txt", "dst" to same).getBoolean("ok"))
        assertEquals("1", File(home, "f/one.txt").readText())
        // A folder cannot be made beneath a regular file.
        assertEquals("创建文件夹失败", error("mkdir", "path" to "~/f/one.txt/sub"))

        // move_file also accepts the keys source and dest. It moves a whole folder and creates the
        // missing parent g.
        assertTrue(call("move_file", "source" to "~/f", "dest" to "~/g/f").getBoolean("ok"))
        assertFalse(File(home, "f").exists())
        assertEquals("1", File(home, "g/f/one.txt").readText())
        assertEquals("源不存在", error("move_file", "source" to "~/f", "dest" to "~/h"))

        assertTrue(call("mkdir", "path" to "~/g/empty").getBoolean("ok"))
        // Deleting removes the folder together with its nested file and its empty subfolder.
        assertTrue(call("delete_path", "path" to "~/g").getBoolean("deleted"))
        assertFalse(File(home, "g").exists())
        assertEquals("不存在", error("delete_path", "path" to "~/g"))
    }

    @Test
    fun openPathStartsChooser() {
        call("write_file", "path" to "~/open.txt", "content" to "o")
        // open_path starts a chooser wrapping a VIEW intent that grants read permission. It
        // exposes a content URI under the app's file provider rather than a file path.
        assertTrue(call("open_path", "path" to "~/open.txt").getBoolean("ok"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content://com.bravilio.popoai.fileprovider/files/open.txt", view.data.toString())
        // Calling with the application context instead of the activity must also succeed.
        val fromApp = DeviceHost.execute(activity.applicationContext, "open_path", JSONObject().put("path", "~/open.txt"))
        assertTrue(fromApp.toString(), fromApp.getBoolean("ok"))
        assertEquals("不存在", error("open_path", "path" to "~/none.txt"))
    }

    @Test
    fun shellAndUnknownToolsRefused() {
        // run_shell is refused with a fixed message, and an unrecognised tool name is echoed in
        // its error.
        assertEquals("Android 暂不支持 run_shell；请用文件工具或改用 Windows 客户端", error("run_shell", "command" to "ls"))
        assertEquals("未知本机工具: format_disk", error("format_disk"))
    }
}
