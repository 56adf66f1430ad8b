/*
 * Runs ImeCloud against an in-process JDK HttpServer on a free loopback port. Its /api/ime handler
 * records the method, the Authorization header and the body, and answers a fixed candidate list
 * with a status the tests can set. Before each test the server is started, Prefs is pointed at it
 * with a token, and the network is faked as online; after each test the server is stopped.
 */
package com.calvarel.shuru

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs in name order: the 500 answer at the end starts ImeCloud's process-wide cool-down. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ImeCloudTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Capacity four leaves room for the most requests any test makes, which is two.
     */
    private val seen = ArrayBlockingQueue<String>(4)
    private var status = 200
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        // Method, header and body are joined with newlines, so the first test can split them with
        // limit 3 and keep any newline inside the body.
        server.createContext("/api/ime") { ex ->
            seen.add(ex.requestMethod + "\n" + ex.requestHeaders.getFirst("Authorization") + "\n" +
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // The blank middle candidate lets the first test check that empty entries are dropped
            // from the result.
            val out = """{"cands":["你好","","拟好"]}""".toByteArray()
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        prefs = Prefs(ctx).apply {
            imeCloud = true
            analyzeBase = "http://127.0.0.1:${server.address.port}/"
            analyzeToken = "t0k"
        }
        online(true)
    }

    @After fun tearDown() = server.stop(0)

    private fun online(on: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun request(key: String): List<String>? {
        val got = ArrayBlockingQueue<List<String>>(1)
        // Four local candidates are sent, and the first test expects only the first three in the
        // posted body.
        ImeCloud.request(prefs, key, listOf("ni", "hao"), listOf("你", "泥", "呢", "妮"), "我说", got::add)
        return got.poll(10, TimeUnit.SECONDS)
    }

    @Test fun a_requestPostsToServerAndCachesCands() {
        assertTrue(ImeCloud.usable(ctx, prefs))
        val key = ImeCloud.key("nihao", "我说")
        assertNull(ImeCloud.cached(key))
        // Candidates arrive through the callback and are cached under the key, so cached returns
        // them afterwards.
        assertEquals(listOf("你好", "拟好"), request(key))
        val (method, auth, body) = seen.poll(1, TimeUnit.SECONDS)!!.split("\n", limit = 3)
        assertEquals(Pair("POST", "Bearer t0k"), Pair(method, auth))
        val json = JSONObject(body)
        // The body is expected to hold the syllables as given, the local list cut to three, and
        // the context text under ctx.
        assertEquals("""["ni","hao"]|["你","泥","呢"]|我说""",
            "${json.getJSONArray("syls")}|${json.getJSONArray("local")}|${json.getString("ctx")}")
        assertEquals(listOf("你好", "拟好"), ImeCloud.cached(key))
    }

    @Test fun b_usableNeedsEachCondition() {
        prefs.imeCloud = false
        assertFalse(ImeCloud.usable(ctx, prefs))
        prefs.imeCloud = true
        prefs.analyzeBase = " "
        assertFalse(ImeCloud.usable(ctx, prefs))
        prefs.analyzeBase = "http://127.0.0.1:${server.address.port}"
        prefs.analyzeToken = ""
        assertFalse(ImeCloud.usable(ctx, prefs))
        prefs.analyzeToken = "t0k"
        online(false)
        assertFalse(ImeCloud.usable(ctx, prefs))
        online(true)
        assertTrue(ImeCloud.usable(ctx, prefs))
    }

    @Test fun c_failedAnswersAreEmptyAndOnlyServerErrorsCoolDown() {
        status = 404
        // A 404 yields an empty list and leaves the cloud usable. A 500 also yields an empty list
        // but then makes usable false.
        assertEquals(emptyList<String>(), request("k404"))
        assertTrue(ImeCloud.usable(ctx, prefs))
        status = 500
        assertEquals(emptyList<String>(), request("k500"))
        assertFalse(ImeCloud.usable(ctx, prefs))
    }
}
