/*
 * Runs the player for a set time in step with the wall clock and prints what the screen shows
 * whenever that changes. run advances the main looper by the real elapsed time about every 50 ms,
 * can relaunch the activity once, and can write a screenshot at the end. describe turns the
 * visible views and the engine's private lists and indexes into one line of text, and the paths
 * map remembers which media path belongs to each drawable or media item.
 */
package com.welviren.signosdsplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Not a test: the start of the player on this machine, where Robolectric is the host that Android
 * is on a device. Surefire's default patterns skip it; the README runs it with
 *   mvn -q test -Dtest=RunPlayer -Dsignos.apiBaseUrl=... -Dsignos.assetBaseUrl=...
 *       [-Drun.seconds=60] [-Drun.screenNumber=N] [-Drun.relaunchAfter=S] [-Drun.screenshot=FILE.png]
 * It prints the app's log and a line "== ..." each time what the screen shows changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
class RunPlayer {

    @Test
    fun run() {
        // Sends the app's log lines to standard output as they are logged.
        ShadowLog.stream = System.out
        val seconds = System.getProperty("run.seconds", "60").toLong()
        // Null unless the property is set; it is cleared after the single relaunch.
        var relaunchAfter = System.getProperty("run.relaunchAfter")?.toLong()
        // A null number leaves preferences as they are, so a first start makes its own number.
        var app = startPlayer(System.getProperty("run.screenNumber"))
        val start = System.currentTimeMillis()
        var last = start
        var shown = ""
        // Tests last rather than the current time, so the loop ends on the first round past the
        // run length.
        while (last - start < seconds * 1000) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // Advances the looper by exactly the real time since the last round, e.g. 53 ms if the
            // sleep overran, keeping the app clock with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS)
            last = now
            // relaunchAfter is in seconds: 20 triggers on the first round at or past 20000 ms.
            if (relaunchAfter != null && now - start >= relaunchAfter * 1000) {
                println("== relaunch")
                app.destroy()
                // The new activity reads the number saved by the first one.
                app = startPlayer()
                relaunchAfter = null
                // Clearing shown forces the new activity's screen to be printed.
                shown = ""
            }
            val screen = describe(app.get())
            if (screen != shown) {
                println("== screen: $screen")
                shown = screen
            }
        }
        System.getProperty("run.screenshot")?.let { path ->
            val root = app.get().window.decorView
            // The decor view is drawn into an ARGB bitmap and saved as a PNG; the native graphics
            // mode set on the class gives real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: $path")
        }
        app.destroy()
    }

    /**
     * Keyed by identity, so equal drawables or media items still get separate entries.
     */
    private val paths = java.util.IdentityHashMap<Any, String>()

    /** What the screen shows, in words. */
    private fun describe(activity: MainActivity): String {
        val engine = activity.field("playerEngine")!!
        fun <T : View> view(id: Int): T = activity.findViewById(id)
        // A view counts as shown only when it and each ancestor are VISIBLE.
        fun shown(id: Int) = generateSequence(view<View>(id)) { it.parent as? View }.all { it.visibility == View.VISIBLE }
        // The engine's index moves on before the next item shows, so a path is taken when its content first shows.
        fun playing(content: Any?, list: String, index: String) = if (content == null) "" else paths.getOrPut(content) {
            // Reads the engine's private list and next index by the field names passed in.
            val media = engine.field(list) as List<*>
            val next = engine.field(index) as Int
            (media[(next - 1 + media.size) % media.size] as MediaItemData).path
        }
        fun pane(image: Int, player: Int, list: String, index: String): String {
            val drawable = view<ImageView>(image).drawable
            val video = view<PlayerView>(player).player
            return when {
                // Images report their bitmap size, e.g. "image 64x64 media/red.png", or "none"
                // without a bitmap.
                shown(image) -> "image " + ((drawable as? BitmapDrawable)?.bitmap?.let { "${it.width}x${it.height}" } ?: "none") +
                    " " + playing(drawable, list, index)
                // Videos report the player's playback state number and the path of its current
                // item.
                shown(player) -> "video (player state ${video?.playbackState}) " + playing(video?.currentMediaItem, list, index)
                else -> "nothing"
            }
        }
        val parts = mutableListOf<String>()
        // Each visible layer adds a part, so the QR over full-screen playback gives two.
        if (shown(R.id.qrLayout)) {
            parts += "QR screen, number ${view<TextView>(R.id.screenNumberText).text}, message '" +
                view<TextView>(R.id.qrMessageText).text.lines().first() + "'"
        }
        if (shown(R.id.fullContainer)) parts += "full screen: " + pane(R.id.fullImage, R.id.fullPlayer, "fullMediaList", "fullIndex")
        if (shown(R.id.splitContainer)) {
            parts += "split: pane 1 " + pane(R.id.pane1Image, R.id.pane1Player, "zone1MediaList", "zone1Index") +
                "; pane 2 " + pane(R.id.pane2Image, R.id.pane2Player, "zone2MediaList", "zone2Index")
        }
        // The loading overlay is reported with its text.
        if (shown(R.id.loadingOverlay)) parts += "loading: " + view<TextView>(R.id.loadingOverlay).text
        // Parts are joined with " | "; a screen with no visible layer gives an empty string.
        return parts.joinToString(" | ")
    }
}
