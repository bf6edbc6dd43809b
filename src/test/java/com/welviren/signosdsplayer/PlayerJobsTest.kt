/*
 * Drives the player's network jobs end to end against the local signage server that SignageServer
 * starts before each test and closes after it. Most tests store a screen number, start
 * MainActivity, and wait on log lines or view visibility while the app's worker threads run in
 * real time and waitUntil steps the main looper. Private members such as checkStatusPeriodically,
 * playerEngine and cacheManager are reached by reflection through call and field. Some tests drive
 * PlayerEngine, CacheManager and ScreenStatusManager directly, using raw loopback sockets for slow
 * or truncated downloads.
 */
package com.welviren.signosdsplayer

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The jobs that run through the signage server, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {

    /**
     * A fresh server per test, so changes made through pair and playlist never carry over into the
     * next test.
     */
    private lateinit var server: SignageServer

    @Before
    fun startServer() {
        // Creating it also sets signos.apiBaseUrl and signos.assetBaseUrl to its address, so it
        // has to exist before any activity starts.
        server = SignageServer()
    }

    @After
    fun stopServer() = server.close()

    /**
     * The view type is inferred at the call site, e.g. view<ImageView>(...), and findViewById
     * casts to it.
     */
    private fun <T : View> ActivityController<MainActivity>.view(id: Int): T = get().findViewById(id)

    /**
     * Resolves a name inside the activity's private files directory, where the saved playlist and
     * media_cache live.
     */
    private fun ActivityController<MainActivity>.file(name: String) = File(get().filesDir, name)

    private fun playingFullScreen(): ActivityController<MainActivity> {
        val app = startPlayer(PAIRED_NUMBER)
        // Playback counts as started once the full image view is visible; each 100 ms step moves
        // the app clock on so timed posts can run.
        waitUntil("full-screen playback", 100) { app.view<View>(R.id.fullImage).visibility == VISIBLE }
        return app
    }

    @Test
    fun unregisteredScreenStaysOnTheQrScreen() {
        // 87654321 is not paired in the server's data, so the status check reports an unregistered
        // screen.
        val app = startPlayer("87654321")
        waitForLog("Ekran kayıtlı değil")
        assertEquals(VISIBLE, app.view<View>(R.id.qrLayout).visibility)
        assertEquals(GONE, app.view<View>(R.id.fullContainer).visibility)
        // Nothing is saved to the playlist file while the screen stays unregistered.
        assertFalse(app.file("last_playlist.json").exists())
        app.destroy()
    }

    @Test
    fun registeredScreenCachesPlaylistAndMediaThenRotatesThemFullScreen() {
        val app = playingFullScreen()
        val imageShownAt = SystemClock.uptimeMillis()
        assertEquals(GONE, app.view<View>(R.id.qrLayout).visibility)
        // The first item shown is a 64-pixel-wide image.
        assertEquals(64, (app.view<ImageView>(R.id.fullImage).drawable as BitmapDrawable).bitmap.width)
        val overlay = app.view<TextView>(R.id.loadingOverlay)
        // Text and visibility are compared as one pair: the overlay keeps its media-check text but
        // is hidden once playback runs.
        assertEquals("Medya kontrol ediliyor…" to GONE, overlay.text.toString() to overlay.visibility)

        // The saved playlist JSON holds a playlists array; each media entry of the first playlist
        // carries a path and a hash.
        val media = JSONObject(app.file("last_playlist.json").readText())
            .getJSONArray("playlists").getJSONObject(0).getJSONArray("media")
        val cached = (0 until media.length()).map { media.getJSONObject(it) }
            .associate { it.getString("path") to File(app.file("media_cache"), it.getString("hash")) }
        // Every cached file must equal the server's file for that path byte for byte.
        for ((path, file) in cached) assertArrayEquals(path, File(server.data, path).readBytes(), file.readBytes())

        // Waiting with 100 ms steps lets the app clock run until the image's time is up and the
        // second item is logged.
        waitForLog("index=1, path=media/clip.mp4", stepMs = 100)
        // 2900 ms allows one 100 ms step below the image's 3 s.
        assertTrue("the image stays for its 3 s", SystemClock.uptimeMillis() - imageShownAt >= 2900)
        val playerView = app.view<PlayerView>(R.id.fullPlayer)
        waitUntil("the video", 100) { playerView.visibility == VISIBLE }
        val player = playerView.player!!
        // The video plays from the cached file's URI, not from the server URL.
        assertEquals(Uri.fromFile(cached["media/clip.mp4"]), player.currentMediaItem!!.localConfiguration!!.uri)
        // With other items in the playlist the video plays once so the rotation can move on.
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
        waitForLog("index=2, path=media/blue.png", stepMs = 100)
        // A second log of the first item means the rotation wrapped from the last item back to
        // index 0.
        waitForLog("index=0, path=media/red.png", times = 2, stepMs = 100)
        app.destroy()
    }

    @Test
    fun aSingleVideoLoops() {
        // A playlist holding one video, paired alone to the screen below.
        server.playlist("solo", """{"split": 0, "media": [{"path": "media/clip.mp4", "type": "video", "duration": 1}]}""")
        server.pair(PAIRED_NUMBER, "solo")
        val app = startPlayer(PAIRED_NUMBER)
        val playerView = app.view<PlayerView>(R.id.fullPlayer)
        waitUntil("the video", 100) { playerView.player != null }
        // A lone video repeats rather than advancing.
        assertEquals(Player.REPEAT_MODE_ONE, playerView.player!!.repeatMode)
        app.destroy()
    }

    @Test
    fun splitPlaylistsPlayEachZoneInItsOwnPaneOnItsOwnTiming() {
        server.pair(PAIRED_NUMBER, "halves")
        val app = startPlayer(PAIRED_NUMBER)
        val pane1 = app.view<ImageView>(R.id.pane1Image)
        val pane2 = app.view<PlayerView>(R.id.pane2Player)
        // The halves playlist shows an image in pane 1 and a video in pane 2.
        waitUntil("both panes", 100) { pane1.visibility == VISIBLE && pane2.visibility == VISIBLE }
        // The split container is shown and the full container hidden.
        assertEquals(VISIBLE to GONE, app.view<View>(R.id.splitContainer).visibility to app.view<View>(R.id.fullContainer).visibility)
        assertEquals(Player.REPEAT_MODE_ONE, pane2.player!!.repeatMode)
        val first = pane1.drawable
        // Pane 1 changes image while pane 2 keeps playing, so each zone advances on its own
        // timing.
        waitUntil("zone 1's next image", 100) { pane1.drawable !== first }
        assertEquals(VISIBLE, pane2.visibility)
        app.destroy()
    }

    @Test
    fun offlineStartPlaysTheCachedPlaylistElseShowsTheQr() {
        // A first online run fills the saved playlist and the media cache.
        playingFullScreen().destroy()
        server.close()
        // Without a number the one stored by the previous run stays in preferences.
        val offline = startPlayer()
        waitForLog("Diskten playlist alındı")
        waitUntil("the cached image", 100) { offline.view<View>(R.id.fullImage).visibility == VISIBLE }
        offline.destroy()

        // With the saved playlist deleted the next offline start has nothing to play.
        offline.file("last_playlist.json").delete()
        val empty = startPlayer()
        waitForLog("cached playlist bulunamadı")
        assertEquals(VISIBLE, empty.view<View>(R.id.qrLayout).visibility)
        empty.destroy()
    }

    @Test
    fun periodicCheckSendsHeartbeatShowsQrOverPlaybackAndSwapsInAChangedPlaylist() {
        val app = playingFullScreen()
        val qr = app.view<View>(R.id.qrLayout)
        // screens.json now lists only another number, so this screen is unpaired.
        server.pair("87654321")
        // Invokes the private periodic check directly instead of waiting for the timer.
        app.get().call("checkStatusPeriodically")
        waitUntil("the QR over playback", 100) { qr.visibility == VISIBLE }
        // The check records a heartbeat with this screen's number even while it is unpaired.
        assertTrue(File(server.data, "heartbeats.json").readText().contains(PAIRED_NUMBER))
        // The QR layout shows over playback; the full container stays visible beneath it.
        assertEquals(VISIBLE, app.view<View>(R.id.fullContainer).visibility)

        // Pairing with a different playlist makes the next check hide the QR and swap in the
        // halves playlist.
        server.pair(PAIRED_NUMBER, "halves")
        app.get().call("checkStatusPeriodically")
        waitUntil("the QR to hide", 100) { qr.visibility == GONE }
        waitUntil("the changed playlist", 100) { app.view<View>(R.id.pane1Image).visibility == VISIBLE }
        assertTrue(app.file("last_playlist.json").readText().contains("halves"))
        app.destroy()
    }

    @Test
    fun aPlaylistStartedWhileTheOldOnesDownloadRunsAdvancesAlone() {
        val app = playingFullScreen()
        val engine = app.get().field("playerEngine") as PlayerEngine
        // Clearing the log makes the count below see only lines logged after the two restarts.
        ShadowLog.clear()
        // Backlog 1 and no reply until accepted, so the old playlist's download hangs here.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { slow ->
            val old = MediaItemData("http://127.0.0.1:${slow.localPort}/old.png", "image", 3, null, 1, 0)
            engine.restart(listOf(Playlist("old", false, listOf(old)))) { true }
            // accept returns once the old download has connected, so that download is in flight
            // when the new playlist starts.
            slow.accept().use {
                engine.restart(listOf(Playlist("new", false, listOf(old.copy(path = "media/blue.png"))))) { true }
                // Reads request headers up to the blank line that ends them.
                it.getInputStream().bufferedReader().let { r -> while (r.readLine().isNotEmpty()) Unit }
                // The old download gets its one-byte answer only after the new playlist has
                // started.
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n0".toByteArray())
            }
        }
        // The second blue.png line marks one 3 s advance of the new single-item playlist.
        waitForLog("path=media/blue.png", times = 2, stepMs = 100)
        val end = SystemClock.uptimeMillis() + 2500
        waitUntil("2.5 s more", 100) { SystemClock.uptimeMillis() >= end }
        // Another 2.5 s of app clock must add no third line; an extra advance from the old job
        // would show as one.
        assertEquals("one advance in 3 s", 2, ShadowLog.getLogs().count { it.msg.contains("path=media/blue.png") })
        app.destroy()
    }

    @Test
    fun aPlaylistWithoutMediaPathsIsDroppedAndTheOldOneStays() {
        val app = playingFullScreen()
        val saved = app.file("last_playlist.json").readText()
        // Rewrites the lobby playlist with a media entry that has no path.
        server.playlist("lobby", """{"split": 0, "media": [{"type": "image", "duration": 3}]}""")
        app.get().call("checkStatusPeriodically")
        waitForLog("JSON parse hatası")
        // The saved playlist file is left exactly as before.
        assertEquals(saved, app.file("last_playlist.json").readText())
        @Suppress("UNCHECKED_CAST")
        assertEquals(3, (app.get().field("playlists") as List<Playlist>).single().media.size)
        app.destroy()
    }

    @Test
    fun statusAnswersAndAnUnreachableServer() {
        val paired = ScreenStatusManager(PAIRED_NUMBER)
        assertTrue(paired.internetAvailable())
        assertTrue(paired.isScreenRegistered())
        assertFalse(ScreenStatusManager("87654321").isScreenRegistered())
        // With the server gone every call fails: no internet, not registered, and no playlist
        // data.
        server.close()
        assertFalse(paired.internetAvailable())
        assertFalse(paired.isScreenRegistered())
        assertNull(paired.fetchPlaylistData())
    }

    /**
     * Builds a cache item for one path from the served playlist, so hash and size match the served
     * file.
     */
    private fun sampleItem(path: String): MediaItemData {
        val item = JSONObject(ScreenStatusManager(PAIRED_NUMBER).fetchPlaylistData()!!)
            .getJSONArray("playlists").getJSONObject(0).getJSONArray("media").let { media ->
                (0 until media.length()).map { media.getJSONObject(it) }.first { it.getString("path") == path }
            }
        // The served size is multiplied by 1024, so a size of 0.5 becomes 512 bytes.
        return MediaItemData(path, "image", 3, item.getString("hash"), 1, (item.getDouble("size") * 1024).toLong())
    }

    @Test
    fun cacheNamesFilesByHashElseByPathAndFetchesAgainAFileOfTheWrongSize() {
        // An unpaired number keeps playback from starting while the test drives the cache
        // directly.
        val app = startPlayer("87654321")
        val cache = app.get().field("cacheManager") as CacheManager
        val red = File(server.data, "media/red.png").readBytes()
        // Without a hash the file is named after its path with the slash replaced by an
        // underscore.
        assertEquals("media_red.png", cache.ensureDownloaded(sampleItem("media/red.png").copy(hash = null))!!.name)

        val item = sampleItem("media/red.png")
        val file = cache.ensureDownloaded(item)!!
        assertEquals(item.hash, file.name)
        // Overwrites the cached file with 5 bytes, so it no longer has the expected size.
        file.writeText("short")
        // The size mismatch makes the cache fetch again, and the file holds the served bytes once
        // more.
        assertArrayEquals(red, cache.ensureDownloaded(item)!!.readBytes())
        app.destroy()
    }

    @Test
    fun cacheDropsCorruptShortAndStoppedDownloads() {
        val app = startPlayer("87654321")
        val cache = app.get().field("cacheManager") as CacheManager
        val item = sampleItem("media/blue.png")
        // A wrong hash of the right length fails the check and gives null.
        assertNull(cache.ensureDownloaded(item.copy(hash = "0".repeat(64))))
        // A stop flag that is already true ends the download with null.
        assertNull(cache.ensureDownloaded(item, stopFlag = { true }))

        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { short ->
            thread {
                short.accept().use {
                    it.getInputStream().bufferedReader().let { r -> while (r.readLine().isNotEmpty()) Unit }
                    // Promises 1000 bytes but sends 10 and closes, so the body ends short.
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".toByteArray())
                }
            }
            val url = "http://127.0.0.1:${short.localPort}/short.png"
            assertNull(cache.ensureDownloaded(MediaItemData(url, "image", 3, null, 1, 0)))
        }
        // No failed download leaves a file behind in media_cache.
        assertEquals(emptyList<String>(), app.file("media_cache").list()!!.toList())
        app.destroy()
    }

    @Test
    fun destroyStopsTheTimerTheQrMessagesAndPlayback() {
        val app = playingFullScreen()
        val activity = app.get()
        // showQRSoft starts the message rotation, which posts qrMsgRunnable on qrMsgHandler.
        activity.call("showQRSoft")
        val handler = activity.field("qrMsgHandler") as Handler
        val messages = activity.field("qrMsgRunnable") as Runnable
        assertTrue(handler.hasCallbacks(messages))

        app.destroy()
        // destroy removes the pending message callback.
        assertFalse(handler.hasCallbacks(messages))
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which shows
        // destroy cancelled it.
        assertThrows(IllegalStateException::class.java) {
            (activity.field("timer") as Timer).schedule(object : TimerTask() { override fun run() = Unit }, 1000)
        }
        assertEquals(true, activity.field("playerEngine")!!.field("stopped"))
        shadowOf(Looper.getMainLooper()).idle()
        // After running what destroy posted, the full image view is hidden.
        assertEquals(GONE, app.view<View>(R.id.fullImage).visibility)
    }
}
