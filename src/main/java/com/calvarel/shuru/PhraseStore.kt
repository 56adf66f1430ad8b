/*
 * Keeps a newest-first list of text phrases in memory, loaded from a JSON array file when the
 * store is built. After each change it rewrites the whole file through a temporary file. Text is
 * trimmed and truncated before being stored or compared. Adding text that already exists moves it
 * to the front rather than duplicating it. Every public method locks the instance, so the list and
 * the file change together.
 */
package com.calvarel.shuru

import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** 短语库：剪贴板摘录 + 从历史收藏的文本。 */
class PhraseStore(private val file: File) {
    data class Phrase(val id: Long, val text: String, val ts: Long, val source: String)

    private val items = ArrayList<Phrase>()

    init { load() }

    private fun norm(textIn: String) = textIn.trim().take(MAX_CHARS)

    private fun load() {
        items.clear()
        if (!file.isFile) return
        // If the file or an entry is malformed, loading stops there and keeps the entries parsed
        // before it; a missing "source" becomes an empty string.
        runCatching {
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items += Phrase(o.getLong("id"), o.getString("text"), o.getLong("ts"), o.optString("source"))
            }
        }
    }

    private fun save() {
        val arr = JSONArray()
        items.forEach { arr.put(JSONObject().put("id", it.id).put("text", it.text).put("ts", it.ts).put("source", it.source)) }
        val tmp = File(file.parentFile, file.name + ".tmp")
        // Writing to a temporary file and then renaming it replaces the file in one step; the
        // result of renameTo is not checked.
        tmp.writeText(arr.toString()); tmp.renameTo(file)
    }

    @Synchronized fun list(): List<Phrase> = ArrayList(items)
    @Synchronized fun contains(text: String) = norm(text).let { t -> t.isNotEmpty() && items.any { it.text == t } }

    @Synchronized
    fun add(textIn: String, source: String, now: Long = System.currentTimeMillis()): Boolean {
        val t = norm(textIn)
        if (t.isEmpty()) return false
        // Re-adding existing text keeps its id and first source, but updates ts and moves it to
        // the front.
        val old = items.firstOrNull { it.text == t }
        items.removeAll { it.text == t }
        var id = old?.id ?: now
        // New ids start at the current time and are bumped until unique, so two adds at time 1000
        // get ids 1000 and 1001.
        if (old == null) while (items.any { it.id == id }) id++
        items.add(0, Phrase(id, t, now, old?.source ?: source))
        // Trims from the end, dropping the oldest phrases beyond MAX_ITEMS.
        while (items.size > MAX_ITEMS) items.removeAt(items.size - 1)
        save(); return true
    }

    @Synchronized
    fun addSelection(full: String, start: Int, end: Int, now: Long = System.currentTimeMillis()): Boolean {
        // The nested add takes the same lock again, which synchronized allows because the lock is
        // reentrant.
        val text = slice(full, start, end) ?: return false
        return add(text, SOURCE_CLIP, now)
    }

    @Synchronized fun addFromHistory(text: String, now: Long = System.currentTimeMillis()) = add(text, SOURCE_HISTORY, now)

    @Synchronized
    fun delete(ids: Set<Long>): Int {
        val n = items.size
        items.removeAll { it.id in ids }
        // Saves only when something was removed and returns how many were; unknown ids give 0.
        if (items.size != n) save()
        return n - items.size
    }

    @Synchronized
    fun deleteText(text: String): Boolean {
        val t = norm(text)
        if (t.isEmpty()) return false
        val n = items.size
        items.removeAll { it.text == t }
        if (items.size == n) return false
        save(); return true
    }

    /**
     * Always rewrites the file, even when the list was already empty.
     */
    @Synchronized fun clear() { items.clear(); save() }

    companion object {
        const val FILE_NAME = "phrases.json"
        const val SOURCE_CLIP = "clipboard"
        const val SOURCE_HISTORY = "history"
        // 可容纳长文档。计数以 Java char 为准。
        const val MAX_ITEMS = 200
        const val MAX_CHARS = 20000

        /** 从选区取摘录（去首尾空白），为空则返回 null。 */
        fun slice(full: String, start: Int, end: Int): String? {
            // A negative bound on either side rejects the selection; bounds past the end are
            // clamped instead.
            if (start < 0 || end < 0) return null
            // Bounds may come in either order, so slice("hello world", 8, 2) takes indices 2 to 8
            // and gives "llo wo".
            val lo = min(start, end).coerceIn(0, full.length)
            val hi = max(start, end).coerceIn(0, full.length)
            if (lo >= hi) return null
            return full.substring(lo, hi).trim().takeIf { it.isNotEmpty() }
        }
    }
}
