/*
 * Dispatches named file tools, given JSON arguments, to handlers that act on the Android device's
 * file system, and returns every result as a JSONObject with an "ok" flag plus either data or an
 * "error" message. Each handler first turns its path argument into a File through resolve, then
 * lists, globs, reads, searches, writes, edits, copies, moves, deletes or opens it. Read, list,
 * glob, search and write sizes are bounded by the constants and clamped per-call limits.
 * Exceptions from any handler are caught in execute, so callers receive only JSON.
 */
package com.bravilio.popoai

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本机工具执行器：在用户设备上直接操作文件系统。
 */
object DeviceHost {
    /**
     * Upper bound in characters for one read_file slice; the caller's limit is clamped into
     * 200..MAX_READ.
     */
    private const val MAX_READ = 200_000
    /**
     * Largest UTF-8 byte count write_file accepts; larger content is refused before the disk is
     * touched.
     */
    private const val MAX_WRITE = 5_000_000
    /**
     * Maximum entries list_dir returns; its truncated flag reports whether more existed.
     */
    private const val MAX_LIST = 300

    /**
     * Arguments are read with opt* defaults, so a missing key yields "" or the stated default
     * instead of throwing; "query" falls back to "q", "src" to "source" and "dst" to "dest".
     */
    fun execute(ctx: Context, tool: String, args: JSONObject): JSONObject = try {
        when (tool) {
            "list_roots" -> listRoots(ctx)
            "list_dir" -> listDir(ctx, args.optString("path"))
            "glob_files" -> globFiles(ctx, args.optString("pattern", "*.*"), args.optString("path"), args.optInt("limit", 80))
            "read_file" -> readFile(ctx, args.optString("path"), args.optInt("offset", 0), args.optInt("limit", 80_000))
            "search_text" -> searchText(ctx, args.optString("query", args.optString("q")), args.optString("path"), args.optInt("limit", 40))
            "write_file" -> writeFile(ctx, args.optString("path"), args.optString("content"))
            "edit_file" -> editFile(ctx, args.optString("path"), args.optString("old_text"), args.optString("new_text"), args.optBoolean("replace_all"))
            "append_file" -> appendFile(ctx, args.optString("path"), args.optString("content"))
            "mkdir" -> mkdir(ctx, args.optString("path"))
            "copy_file" -> copyFile(ctx, args.optString("src", args.optString("source")), args.optString("dst", args.optString("dest")))
            "move_file" -> moveFile(ctx, args.optString("src", args.optString("source")), args.optString("dst", args.optString("dest")))
            "delete_path" -> deletePath(ctx, args.optString("path"))
            "open_path" -> openPath(ctx, args.optString("path"))
            "run_shell" -> JSONObject().put("ok", false).put("error", "Android 暂不支持 run_shell；请用文件工具或改用 Windows 客户端")
            else -> JSONObject().put("ok", false).put("error", "未知本机工具: $tool")
        }
    } catch (e: Exception) {
        // Any handler exception, such as an IOException from a write, becomes ok=false with its
        // message, or the exception's simple class name when the message is null.
        JSONObject().put("ok", false).put("error", e.message ?: e.javaClass.simpleName)
    }

    private fun listRoots(ctx: Context): JSONObject {
        val roots = JSONArray()
        val desktops = JSONArray()
        // Creates the directory if missing and records it only if it then exists; null directories
        // and any failure are silently skipped.
        fun add(label: String, f: java.io.File?) {
            if (f == null) return
            try {
                if (!f.exists()) f.mkdirs()
                if (f.exists()) {
                    roots.put(f.absolutePath)
                    // Among the labels passed below, only "Download" and "公共文档" satisfy this test.
                    if (label.contains("文档") || label.contains("Download")) {
                        desktops.put(f.absolutePath)
                    }
                }
            } catch (_: Exception) {}
        }
        add("应用文件", ctx.filesDir)
        add("应用缓存", ctx.cacheDir)
        // getExternalFilesDir can return null when external storage is unavailable; add ignores
        // that.
        add("应用外部", ctx.getExternalFilesDir(null))
        add("Download", ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
        add("Documents", ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS))
        // 公共目录，失败忽略
        try {
            add("公共下载", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
            add("公共文档", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS))
        } catch (_: Exception) {}
        // home is the internal files directory, the same one resolve uses for a blank path.
        return JSONObject()
            .put("ok", true)
            .put("roots", roots)
            .put("desktops", desktops)
            .put("home", ctx.filesDir.absolutePath)
            .put("note", "Android 本机空间：应用目录 + 公共下载/文档（系统允许范围内）")
    }

    /**
     * A null or blank path maps to the internal files directory; "~" and "~/x" expand under it, so
     * "~/notes/a.txt" becomes "<filesDir>/notes/a.txt". Canonicalising resolves ".." and symlinks,
     * and the absolute form is the fallback if that throws.
     */
    private fun resolve(ctx: Context, path: String?): java.io.File? {
        if (path.isNullOrBlank()) return ctx.filesDir
        // Strips surrounding whitespace and then double quotes at both ends, so "\"a b.txt\""
        // becomes a b.txt.
        var p = path.trim().trim('"')
        if (p.startsWith("~/") || p == "~") {
            p = ctx.filesDir.absolutePath + p.removePrefix("~")
        }
        return try {
            java.io.File(p).canonicalFile
        } catch (_: Exception) {
            java.io.File(p).absoluteFile
        }
    }

    private fun listDir(ctx: Context, path: String?): JSONObject {
        val d = resolve(ctx, path) ?: return err("路径无效")
        if (!d.exists() || !d.isDirectory) return err("不是文件夹或不存在")
        val items = JSONArray()
        // Directories sort first because false orders before true, then names compare
        // case-insensitively; a null listFiles result gives an empty list.
        val list = d.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
        for (f in list) {
            // Entries that throw while being described are skipped and do not count toward
            // MAX_LIST.
            if (items.length() >= MAX_LIST) break
            try {
                items.put(
                    JSONObject()
                        .put("name", f.name)
                        .put("path", f.absolutePath)
                        .put("dir", f.isDirectory)
                        .put("size", if (f.isFile) f.length() else null)
                )
            } catch (_: Exception) {}
        }
        return JSONObject()
            .put("ok", true)
            .put("path", d.absolutePath)
            .put("items", items)
            .put("truncated", list.size > MAX_LIST)
    }

    /**
     * Depth-first walk in listFiles order; only file names are matched, and every directory is
     * descended into.
     */
    private fun globFiles(ctx: Context, pattern: String, path: String?, limit: Int): JSONObject {
        val base = resolve(ctx, path) ?: return err("路径无效")
        if (!base.isDirectory) return err("起点必须是文件夹")
        // Caps results at 1..200 whatever the caller asks.
        val lim = limit.coerceIn(1, 200)
        val pat = pattern.substringAfterLast('/').substringAfterLast('\\').ifBlank { "*.*" }
        val out = JSONArray()
        fun walk(d: java.io.File) {
            // Checked on entry and before each child, so the walk stops as soon as lim paths are
            // collected.
            if (out.length() >= lim) return
            val kids = d.listFiles() ?: return
            for (f in kids) {
                if (out.length() >= lim) return
                if (f.isDirectory) walk(f)
                else if (matchSimple(f.name, pat)) out.put(f.absolutePath)
            }
        }
        walk(base)
        return JSONObject().put("ok", true).put("base", base.absolutePath).put("pattern", pattern).put("files", out)
    }

    /**
     * Builds an anchored, case-insensitive regex: "a?.t*" splits on '*' into "a?.t" and "", each
     * piece's '?' becomes '.', the rest is escaped, and the pieces are joined with ".*".
     */
    private fun matchSimple(name: String, pat: String): Boolean {
        // Both shortcuts accept every name, including names without a dot.
        if (pat == "*.*" || pat == "*") return true
        // 通配符 * 转为 .*，? 转为 .，其余字符按字面匹配
        val regex = pat.split('*').joinToString(".*") { part ->
            part.split('?').joinToString(".") { Regex.escape(it) }
        }
        return Regex("^$regex$", RegexOption.IGNORE_CASE).matches(name)
    }

    private fun readFile(ctx: Context, path: String?, offset: Int, limit: Int): JSONObject {
        val p = resolve(ctx, path) ?: return err("路径无效")
        if (!p.isFile) return err("文件不存在: $path")
        // Requests below 200 characters still return up to 200.
        val lim = limit.coerceIn(200, MAX_READ)
        val off = offset.coerceAtLeast(0)
        // 只把要返回的片段读进内存，其余字符只计数
        val (slice, size) = p.bufferedReader(Charsets.UTF_8).use { r ->
            val skipped = r.skip(off.toLong())
            val buf = CharArray(lim)
            var n = 0
            // read may return fewer characters than asked, so this loops until the buffer is full
            // or read returns -1.
            while (n < lim) { val k = r.read(buf, n, lim - n); if (k < 0) break; n += k }
            // size is the total length in UTF-16 chars, not bytes: a 1000-char file read at offset
            // 900 gives skipped 900, n 100, remainder 0, size 1000.
            String(buf, 0, n) to skipped + n + r.skip(Long.MAX_VALUE)
        }
        return JSONObject()
            .put("ok", true)
            .put("path", p.absolutePath)
            .put("size", size)
            .put("offset", off)
            .put("content", slice)
            .put("truncated", off + lim < size)
    }

    /**
     * The path may be one file or a directory tree; each file yields at most one hit, at the first
     * case-insensitive occurrence.
     */
    private fun searchText(ctx: Context, query: String?, path: String?, limit: Int): JSONObject {
        val q = query?.takeIf { it.isNotBlank() } ?: return err("query 不能为空")
        val base = resolve(ctx, path) ?: return err("路径无效")
        val lim = limit.coerceIn(1, 40)
        val hits = JSONArray()
        fun scan(f: java.io.File) {
            // Files of 2,000,000 bytes or more are skipped; unreadable ones are dropped by the
            // catch below.
            if (hits.length() >= lim || f.length() >= 2_000_000) return
            try {
                val text = f.readText(Charsets.UTF_8)
                val idx = text.indexOf(q, ignoreCase = true)
                if (idx >= 0) {
                    // The snippet spans 60 chars before the match to 120 after its end, clipped:
                    // idx 30 and a 5-char query give 0..155.
                    val start = (idx - 60).coerceAtLeast(0)
                    val end = (idx + q.length + 120).coerceAtMost(text.length)
                    hits.put(
                        JSONObject()
                            .put("path", f.absolutePath)
                            .put("snippet", text.substring(start, end))
                            .put("index", idx)
                    )
                }
            } catch (_: Exception) {}
        }
        fun walk(d: java.io.File) {
            if (hits.length() >= lim) return
            if (d.isFile) { scan(d); return }
            for (f in d.listFiles() ?: return) {
                if (hits.length() >= lim) return
                if (f.isDirectory) walk(f) else scan(f)
            }
        }
        walk(base)
        // truncated means the hit cap was reached, which includes exactly lim files matching.
        return JSONObject().put("ok", true).put("query", q).put("hits", hits).put("truncated", hits.length() >= lim)
    }

    private fun writeFile(ctx: Context, path: String?, content: String?): JSONObject {
        val p = resolve(ctx, path) ?: return err("路径无效")
        // A null content writes an empty file, replacing any existing one.
        val bytes = (content ?: "").toByteArray(Charsets.UTF_8)
        // Counted in encoded bytes, so a typical CJK character costs three.
        if (bytes.size > MAX_WRITE) return err("内容过大")
        p.parentFile?.mkdirs()
        p.writeBytes(bytes)
        return JSONObject().put("ok", true).put("path", p.absolutePath).put("bytes", bytes.size).put("message", "已写入本机文件")
    }

    private fun editFile(ctx: Context, path: String?, oldText: String?, newText: String?, replaceAll: Boolean): JSONObject {
        val p = resolve(ctx, path) ?: return err("路径无效")
        if (!p.isFile) return err("文件不存在")
        val o = oldText?.takeIf { it.isNotEmpty() } ?: return err("old_text 不能为空")
        var text = p.readText(Charsets.UTF_8)
        // Literal, non-overlapping matches: "aa" in "aaaa" counts 2.
        val count = Regex.fromLiteral(o).findAll(text).count()
        if (count == 0) return err("未找到要替换的文本")
        // A single match is required unless replace_all is set, so an ambiguous edit changes
        // nothing.
        if (count > 1 && !replaceAll) return err("找到 $count 处，请设 replace_all=true")
        // These String overloads are literal; a null new_text deletes the match.
        text = if (replaceAll) text.replace(o, newText ?: "") else text.replaceFirst(o, newText ?: "")
        p.writeText(text, Charsets.UTF_8)
        return JSONObject().put("ok", true).put("path", p.absolutePath).put("replacements", if (replaceAll) count else 1)
    }

    private fun appendFile(ctx: Context, path: String?, content: String?): JSONObject {
        val p = resolve(ctx, path) ?: return err("路径无效")
        p.parentFile?.mkdirs()
        // Creates the file when missing; unlike write_file, no size cap applies.
        p.appendText(content ?: "", Charsets.UTF_8)
        return JSONObject().put("ok", true).put("path", p.absolutePath)
    }

    private fun mkdir(ctx: Context, path: String?): JSONObject {
        val p = resolve(ctx, path) ?: return err("路径无效")
        // mkdirs returns false for an existing directory, which still counts as success.
        if (!p.mkdirs() && !p.isDirectory) return err("创建文件夹失败")
        return JSONObject().put("ok", true).put("path", p.absolutePath)
    }

    private fun copyFile(ctx: Context, src: String?, dst: String?): JSONObject {
        val s = resolve(ctx, src) ?: return err("源无效")
        val d = resolve(ctx, dst) ?: return err("目标无效")
        if (!s.isFile) return err("源文件不存在")
        d.parentFile?.mkdirs()
        // When both resolve to the same file, nothing is copied and ok is still returned.
        if (s != d) s.copyTo(d, overwrite = true)
        return JSONObject().put("ok", true).put("src", s.absolutePath).put("dst", d.absolutePath)
    }

    private fun moveFile(ctx: Context, src: String?, dst: String?): JSONObject {
        val s = resolve(ctx, src) ?: return err("源无效")
        val d = resolve(ctx, dst) ?: return err("目标无效")
        d.parentFile?.mkdirs()
        // Files move by copy-then-delete; directories by renameTo, which fails across file systems
        // and then returns an error.
        if (s.isFile) {
            if (s != d) { s.copyTo(d, overwrite = true); s.delete() }
        } else if (s.isDirectory) {
            if (!s.renameTo(d)) return err("移动文件夹失败")
        } else return err("源不存在")
        return JSONObject().put("ok", true).put("src", s.absolutePath).put("dst", d.absolutePath)
    }

    private fun deletePath(ctx: Context, path: String?): JSONObject {
        val p = resolve(ctx, path) ?: return err("路径无效")
        if (!p.exists()) return err("不存在")
        // deleteRecursively returns false if any part could not be removed, possibly after
        // deleting some contents.
        val ok = if (p.isDirectory) p.deleteRecursively() else p.delete()
        if (!ok) return err("删除失败")
        return JSONObject().put("ok", true).put("path", p.absolutePath).put("deleted", true)
    }

    private fun openPath(ctx: Context, path: String?): JSONObject {
        val p = resolve(ctx, path) ?: return err("路径无效")
        if (!p.exists()) return err("不存在")
        return try {
            // Needs a FileProvider registered under packageName + ".fileprovider" whose paths
            // cover p; otherwise getUriForFile throws, and the catch below reports it.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", p)
            val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "*/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser is a separate Intent, so it needs its own NEW_TASK flag.
            ctx.startActivity(Intent.createChooser(i, "打开").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            JSONObject().put("ok", true).put("path", p.absolutePath)
        } catch (e: Exception) {
            err(e.message ?: "无法打开")
        }
    }

    /**
     * Same failure shape as execute's catch, so every error carries only ok=false and error.
     */
    private fun err(msg: String) = JSONObject().put("ok", false).put("error", msg)
}
