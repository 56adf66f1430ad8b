/*
 * Shows the order a host follows: fake an online network under Robolectric, fill in Prefs, record
 * clips and file one of them by hand, save phrases, then ask ImeCloud for candidates and wait on
 * its callback. The analyze.base and analyze.token system properties must be set, or the run fails
 * at once; without a listening server, the cloud answer prints as null or empty.
 */
package com.calvarel.shuru

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * How the input method's own code joins these classes. Not part of `mvn test` (its name matches
 * no test pattern); the README runs it against the analyze stand-in in stubs/:
 *
 *     mvn -B -q test -Dtest=Example -Danalyze.base=http://127.0.0.1:8765 -Danalyze.token=dev-token
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        // The host's part: the application context, an online network, the server's settings.
        val context: Context = RuntimeEnvironment.getApplication()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The shadow connectivity manager is given internet capability, so that Cloud.online, and
        // with it ImeCloud.usable, can answer true.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val prefs = Prefs(context)
        // Cloud use must be switched on, and the base and the token must not be blank, for
        // ImeCloud.usable to pass.
        prefs.imeCloud = true
        prefs.analyzeBase = System.getProperty("analyze.base") ?: error("-Danalyze.base=http://127.0.0.1:<port> is needed")
        prefs.analyzeToken = System.getProperty("analyze.token") ?: error("-Danalyze.token=<token> is needed")

        val clips = ClipStore(File(context.filesDir, "clips.json"))
        listOf("https://example.com/a", "138 0013 8000", "验证码 482913，5 分钟内有效", "明天下午三点开会")
            .forEach { clips.add(it) }
        clips.list(ClipStore.FILTER_ALL).forEach { println("clip [${clips.categoryName(it.categoryId)}] ${it.text}") }
        val work = clips.addCategory("工作").category!!
        val meeting = clips.list().first { it.text.startsWith("明天") }
        clips.setCategory(meeting.id, work.id)
        println("filed [${clips.categoryName(work.id)}] ${clips.list(work.id).map { it.text }}")

        val phrases = PhraseStore(File(context.filesDir, PhraseStore.FILE_NAME))
        val text = "收件人：张三，北京市海淀区中关村大街 1 号"
        // Saves the slice from the first 北 to the end, which is the address part of the line, as a
        // phrase with the clipboard source.
        phrases.addSelection(text, text.indexOf('北'), text.length)
        phrases.addFromHistory(meeting.text)
        phrases.list().forEach { println("phrase (${it.source}) ${it.text}") }

        println("cloud usable: ${ImeCloud.usable(context, prefs)}")
        val syls = listOf("shi", "yan")
        val local = listOf("实验", "试验")
        // The callback may run on another thread, so a one-slot queue carries its answer back.
        // poll gives up after ten seconds and then prints null.
        val got = ArrayBlockingQueue<List<String>>(1)
        ImeCloud.request(prefs, ImeCloud.key("shiyan", "做"), syls, local, "做") { got.add(it) }
        println("cloud $syls, local $local: ${got.poll(10, TimeUnit.SECONDS)}")
    }
}
