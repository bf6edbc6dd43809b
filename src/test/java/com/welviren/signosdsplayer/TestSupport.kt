package com.welviren.signosdsplayer

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper until [done] holds, while the app's worker threads go on in real time. */
fun waitUntil(what: String, seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Waits until the app has logged a message containing [text], then runs what it posted. */
fun waitForLog(text: String, seconds: Long = 20) = waitUntil("log '$text'", seconds) {
    ShadowLog.getLogs().any { it.msg?.contains(text) == true }
}
