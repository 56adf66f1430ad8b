/*
 * Sends the current syllables, up to three local candidates and the last 60 characters of left
 * context as JSON to the server's /api/ime endpoint, and returns the server's "cands" as extra
 * words. Callers check usable first, build a cache key with key, read cached, and call request
 * only on a miss. request marks the key in flight and queues post on one background thread. The
 * task stores the result, empty on failure, in a shared 200-entry LRU cache and then hands it to
 * done. A failed call also sets failUntil, which makes usable return false for the next 30
 * seconds.
 */
package com.calvarel.shuru

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端增强：本地音节分词与前 3 个候选交给服务端，返回同音真词。
 *
 * 设计目标：绝不新增卡顿。
 * - [request] 自身线程化：入队后立即 return，回调在独立的单线程线程里执行。调用方在主线程
 *   直接调用即可；任何慢，都是这条线程的事，不会波及候选刷新与上屏。
 * - 结果按 （按键序列 + 光标左文）进显示侧缓存；同一按键不重复打。
 * - 失败只冷却、从不阻断本地候选；回调总会把结果传回（失败时为空）。
 */
object ImeCloud {
    /** 单线程执行云请求。 */
    private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "ime-cloud").apply { isDaemon = true } }
    /**
     * Holds a single key: a request for a different key overwrites it, and any finishing task
     * resets it to null.
     */
    @Volatile private var inFlight: String? = null

    /** 失败后短暂不再连打（epoch ms）。 */
    @Volatile private var failUntil = 0L

    /** 已拿到结果的缓存（LRU，仅进程内）。 */
    private val cache = object : LinkedHashMap<String, List<String>>(64, 0.75f, true) {
        // The true access-order flag makes reads refresh an entry, so the least recently used
        // entry is evicted once an insert pushes the size past 200.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>) = size > 200
    }

    fun key(raw: String, ctx: String) = raw + "\u0001" + ctx.takeLast(60)

    /**
     * Reads are locked too, because an access-ordered get reorders the map.
     */
    fun cached(key: String): List<String>? = synchronized(cache) { cache[key] }

    /** 本次输入是否值得打云：服务器就绪 + 在线 + 未冷却。 */
    fun usable(ctx: Context, prefs: Prefs): Boolean =
        prefs.imeCloud &&
            prefs.analyzeBase.isNotBlank() &&
            AnalyzeApi.token(prefs).isNotBlank() &&
            System.currentTimeMillis() > failUntil &&
            runCatching { Cloud.online(ctx) }.getOrDefault(false)

    /**
     * 异步取词；[done] 总是在 ime-cloud 线程被调用（失败传空列表），调用方自己回主线程。
     * 已在缓存、或同 key 正在打：直接忽略。
     */
    fun request(
        prefs: Prefs,
        key: String,
        syls: List<String>,
        local: List<String>,
        left: String,
        done: (List<String>) -> Unit,
    ) {
        if (cached(key) != null) return
        if (inFlight == key) return
        inFlight = key
        pool.execute {
            val words = runCatching { post(prefs.analyzeBase, AnalyzeApi.token(prefs), syls, local, left) }.getOrNull()
            // Only null starts the cooldown, which comes from a thrown exception, a 429 or a
            // non-4xx error; an ordinary 4xx returns an empty list and does not.
            if (words == null) failUntil = System.currentTimeMillis() + 30_000   // 失败冷却 30s
            val out = words ?: emptyList()
            // Empty results are cached as well, so a key that failed is not sent again until it is
            // evicted.
            synchronized(cache) { cache[key] = out }
            inFlight = null
            done(out)
        }
    }

    private fun post(base: String, token: String, syls: List<String>, local: List<String>, left: String): List<String>? {
        val c = URL(base.trimEnd('/') + "/api/ime").openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 1500
                readTimeout = 3000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject()
                .put("syls", JSONArray(syls))
                .put("local", JSONArray(local.take(3)))
                .put("ctx", left.takeLast(60))
                .toString()
            val bytes = body.toByteArray(Charsets.UTF_8)
            c.setFixedLengthStreamingMode(bytes.size)
            c.outputStream.use { it.write(bytes) }
            val code = c.responseCode
            // For example, 404 returns an empty list with no cooldown, while 429 or 500 returns
            // null and starts the cooldown.
            if (code != 200) return if (code in 400..499 && code != 429) emptyList() else null
            val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A missing "cands" array gives an empty list, but a body that is not JSON throws,
            // which request treats as failure.
            val arr = JSONObject(text).optJSONArray("cands") ?: return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } finally {
            c.disconnect()
        }
    }
}
