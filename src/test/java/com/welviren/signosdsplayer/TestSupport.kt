package com.welviren.signosdsplayer

import android.content.Context
import android.os.Looper
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

const val PAIRED_NUMBER = "12345678"

/**
 * Runs the main looper until [done] holds, while the app's worker threads go on in real time; each
 * round moves the app's clock on by [stepMs].
 */
fun waitUntil(what: String, stepMs: Long = 0, seconds: Long = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Waits until the app has logged a message containing [text] [times] times, then runs what it posted. */
fun waitForLog(text: String, times: Int = 1, stepMs: Long = 0) = waitUntil("log '$text'", stepMs) {
    ShadowLog.getLogs().count { it.msg?.contains(text) == true } >= times
}

/** Starts MainActivity as Android would, on a device that holds [number] from an earlier start. */
fun startPlayer(number: String? = null): ActivityController<MainActivity> {
    if (number != null) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SignosPrefs", Context.MODE_PRIVATE)
            .edit().putString("screenNumber", number).commit()
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

fun Any.call(name: String): Any? = javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)

/** Points the app at a port of this machine where no server listens. */
fun pointAtNoServer() {
    System.setProperty("signos.apiBaseUrl", "http://127.0.0.1:1")
    System.setProperty("signos.assetBaseUrl", "http://127.0.0.1:1/")
}

/** The signage server stand-in on a free port of 127.0.0.1, serving a copy of stubs/data, and the app pointed at it. */
class SignageServer : Closeable {
    val data: File = Files.createTempDirectory("signage").toFile().also { File("stubs/data").copyRecursively(it) }
    private val process = ProcessBuilder("python3", "stubs/signage_server.py", "0", data.path)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val url = "http://" + process.inputStream.bufferedReader().readLine().removePrefix("listening on ")

    init {
        System.setProperty("signos.apiBaseUrl", url)
        System.setProperty("signos.assetBaseUrl", "$url/")
    }

    /** Pairs [number] with [playlists] alone, as the management dashboard would. */
    fun pair(number: String, vararg playlists: String) = File(data, "screens.json")
        .writeText("{\"$number\": [${playlists.joinToString { "\"$it\"" }}]}")

    fun playlist(id: String, json: String) = File(data, "playlists/$id.json").writeText(json)

    override fun close() {
        process.destroy()
        process.waitFor()
        data.deleteRecursively()
    }
}
