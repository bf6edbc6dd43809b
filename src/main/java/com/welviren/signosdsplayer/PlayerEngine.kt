/*
 * Plays looping signage media, either on one full-screen area or on two split zones that run
 * independently. restart stops any earlier playback and then picks split mode when any playlist is
 * split. Each playNext method takes the next item by a wrapping index. Images are downloaded and
 * decoded on a worker thread, shown on the UI thread, and advanced by a delay. Videos play on a
 * lazily built ExoPlayer per area, advanced by its listener or by a backup timer. Every advance is
 * posted on the shared mainHandler and guarded by the stopped flag and a generation counter, which
 * requestStopInternal raises before it clears posts and releases the players.
 */
package com.welviren.signosdsplayer

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import kotlin.concurrent.thread

/**
 * PlayerEngine
 *
 *  - Tek → full ekran
 *  - Split → 2 bölgeli oynatma
 *  - Timer çakışmasız
 *  - Yeni playlist gelirse eski oynatma deterministik kapanıyor
 */
class PlayerEngine(
    private val activity: Activity,

    private val cache: CacheManager,

    private val fullContainer: View,
    private val splitContainer: View,

    private val fullImage: ImageView,
    private val fullPlayerView: PlayerView,

    private val pane1Image: ImageView,
    private val pane2Image: ImageView,

    private val pane1PlayerView: PlayerView,
    private val pane2PlayerView: PlayerView,

    private val qrLayout: View,

    private val enableImmersive: () -> Unit
) {

    private val TAG = "PlayerEngine"
    /**
     * Carries every delayed advance of all three areas. requestStopInternal clears it wholesale,
     * so anything posted here does not survive a stop.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // --- Playlist listeleri ---
    private var playlists: List<Playlist> = emptyList()

    // Tek/full oynatım için list
    private var fullMediaList: List<MediaItemData> = emptyList()
    /**
     * Holds the position of the next item to play, not the current one. playNextFull keeps it
     * between 0 and the list size minus one after each advance.
     */
    private var fullIndex = 0

    // Split 1. bölge list
    private var zone1MediaList: List<MediaItemData> = emptyList()
    private var zone1Index = 0

    // Split 2. bölge list
    private var zone2MediaList: List<MediaItemData> = emptyList()
    private var zone2Index = 0

    // --- ExoPlayer örnekleri ---
    private var fullPlayer: ExoPlayer? = null
    /**
     * Each player is built lazily on its area's first video and reused for later ones.
     * requestStopInternal releases and nulls them, so the next video builds a fresh player.
     */
    private var pane1Player: ExoPlayer? = null
    private var pane2Player: ExoPlayer? = null
    /**
     * Keeps the listener now attached to the matching player so it can be removed before a new
     * item's listener is added. Without that, an old item's end or error would advance the
     * playlist too.
     */
    private var fullListener: Player.Listener? = null
    private var zone1Listener: Player.Listener? = null
    private var zone2Listener: Player.Listener? = null

    // --- Timerlar ---
    private var fullTimer: Handler? = null
    /**
     * Each timer is its own main-looper Handler, so removeCallbacksAndMessages(null) on it cancels
     * only that area's pending backup and leaves mainHandler and the other zones untouched.
     */
    private var zone1Timer: Handler? = null
    private var zone2Timer: Handler? = null

    // Durdurma bayrağı
    @Volatile
    private var stopped = false

    // Raised by every stop, so a worker thread started before it knows its playback is gone.
    @Volatile
    private var generation = 0

    // Ekran kayıtlı mı?
    private var isScreenRegisteredCallback: () -> Boolean = { true }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------
    fun restart(
        playlists: List<Playlist>,
        isScreenRegistered: () -> Boolean
    ) {
        // The stop runs before the new lists are stored, so work still pending from the old
        // playback sees a raised generation. stopped is cleared right after, which is why later
        // checks also compare the generation.
        Log.d(TAG, "restart() playlistCount=${playlists.size}")

        // Önceki oynatımı deterministically durdur
        requestStopInternal()

        // Yeni veri setini yükle
        this.playlists = playlists
        this.isScreenRegisteredCallback = isScreenRegistered
        this.stopped = false

        // An empty list leaves all media views hidden by the stop and nothing scheduled. The QR
        // layout is not touched on this path.
        if (playlists.isEmpty()) {
            Log.w(TAG, "restart: playlist boş, oynatma yok")
            return
        }

        // Bu liste içinde split var mı?
        val hasSplit = playlists.any { it.split }

        Log.d(TAG, "restart: hasSplit=$hasSplit")

        // A single split playlist is enough to choose split mode, and setupSplitMode then reads
        // only the split playlists.
        if (hasSplit) {
            setupSplitMode()
        } else {
            setupFullMode()
        }
    }

    /**
     * Stopping keeps the stored playlists and callback, but playback resumes only through restart,
     * which clears the stop flag.
     */
    fun requestStop() {
        requestStopInternal()
    }

    // -------------------------------------------------------------------------
    // FULL (TEK ZONE) MODE
    // -------------------------------------------------------------------------
    private fun setupFullMode() {
        Log.d(TAG, "setupFullMode()")

        // runOnUiThread runs this block at once on the UI thread and posts it from any other
        // thread, so the list building below may finish before the views are reset.
        activity.runOnUiThread {
            qrLayout.visibility = View.GONE
            splitContainer.visibility = View.GONE
            fullContainer.visibility = View.VISIBLE

            fullImage.visibility = View.GONE
            fullPlayerView.visibility = View.GONE
        }

        // Split olmayan playlistlerin tüm medyalarını birleştir
        fullMediaList = playlists
            .filter { !it.split }
            .flatMap { it.media }

        if (fullMediaList.isEmpty()) {
            // Split olmayan medya yoksa tüm playlistleri kullan
            fullMediaList = playlists.flatMap { it.media }
        }

        // Every mode start begins at the first item of the merged list.
        fullIndex = 0
        Log.d(TAG, "FullMode mediaCount=${fullMediaList.size}")

        if (fullMediaList.isNotEmpty()) {
            playNextFull()
        }
    }

    private fun playNextFull() {

        // The registration callback is checked before every full-mode item. An unregistered screen
        // ends the cycle here with nothing rescheduled, while the split zones do not consult it.
        if (stopped || !isScreenRegisteredCallback()) {
            Log.w(TAG, "playNextFull: stopped veya ekran unregister")
            return
        }

        if (fullMediaList.isEmpty()) {
            Log.w(TAG, "playNextFull: fullMediaList boş")
            return
        }

        // eğer tek video varsa → loop
        val loopSingleVideo = fullMediaList.size == 1 &&
                fullMediaList[0].type.equals("video", true)

        // Example with three items and fullIndex 2: index is 2 and fullIndex wraps to 0, so the
        // following call plays the first item again. Looping is chosen only when the whole list is
        // exactly one video; a single image still cycles through the image timer.
        val index = fullIndex % fullMediaList.size
        val media = fullMediaList[index]
        fullIndex = (fullIndex + 1) % fullMediaList.size

        Log.d(TAG, "playNextFull: index=$index, path=${media.path}, type=${media.type}, dur=${media.duration}")

        // The type match ignores letter case. Any type other than image or video is skipped after
        // one second.
        when (media.type.lowercase()) {
            "image" -> playFullImage(media)
            "video" -> playFullVideo(media, loopSingleVideo)
            else -> {
                // Uygunsuz tip → atla
                scheduleFullNext(1000)
            }
        }
    }

    /**
     * Cancels a previous video's backup timer first, so it cannot cut this image short.
     */
    private fun playFullImage(media: MediaItemData) {
        // eski timer iptal
        fullTimer?.removeCallbacksAndMessages(null)
        fullTimer = null

        // The generation is captured before the worker starts, so the UI update and the advance
        // are dropped if a stop happens during download or decode.
        val gen = generation
        thread {
            // ensureDownloaded runs on the worker thread. A null result or a missing file counts
            // as a failed item.
            val file = cache.ensureDownloaded(media)

            if (file != null && file.exists()) {
                // A decode exception becomes null, and a null bitmap shows black for the normal
                // duration instead of being skipped.
                val bmp = try {
                    BitmapFactory.decodeFile(file.absolutePath)
                } catch (_: Exception) { null }

                activity.runOnUiThread {
                    // This check runs on the UI thread. scheduleFullNext below is still called;
                    // the posted runnable checks the flag and the generation again.
                    if (stopped || gen != generation) return@runOnUiThread

                    enableImmersive()

                    fullPlayerView.visibility = View.GONE
                    fullImage.visibility = View.VISIBLE
                    if (bmp != null) {
                        fullImage.setImageBitmap(bmp)
                    } else {
                        fullImage.setImageResource(android.R.color.black)
                    }
                }

                // JSON duration varsa onu kullan; 0 ise 5 sn / resim için
                val durMs = if (media.duration > 0) {
                    (media.duration * 1000L).coerceAtLeast(2000L)
                } else {
                    5000L
                }
                // Durations are seconds. A positive value is raised to at least two seconds, so 1
                // gives 2000 ms and 7 gives 7000 ms, while 0 or less gives 5000 ms. The post goes
                // to mainHandler straight from the worker thread.
                scheduleFullNext(durMs, gen)

            } else {
                Log.w(TAG, "playFullImage: dosya yok → next")
                // A missing file advances to the next item with no delay.
                scheduleFullNext(0, gen)
            }
        }
    }

    private fun playFullVideo(media: MediaItemData, loop: Boolean) {

        // Clearing the timer first keeps the previous item's backup from firing while this file
        // downloads.
        fullTimer?.removeCallbacksAndMessages(null)
        fullTimer = null

        val gen = generation
        thread {

            val file = cache.ensureDownloaded(media)

            if (file == null || !file.exists()) {
                Log.w(TAG, "playFullVideo: dosya yok → next")
                // With loop true nothing is scheduled, because the list holds no other item, so
                // the area keeps what it showed before.
                if (!loop) scheduleFullNext(0, gen)
                return@thread
            }

            activity.runOnUiThread {

                // Both checks are needed: stopped catches a stop with no restart, and the
                // generation catches a stop followed by a restart.
                if (stopped || gen != generation) return@runOnUiThread

                enableImmersive()

                fullPlayerView.visibility = View.VISIBLE
                fullImage.visibility = View.GONE

                fullPlayerView.useController = false
                fullPlayerView.requestFocus()
                fullPlayerView.onResume()

                // Player yoksa oluştur
                if (fullPlayer == null) {
                    // The player is built on the UI thread, so its listener callbacks arrive on
                    // the main looper.
                    fullPlayer = ExoPlayer.Builder(activity).build()
                    fullPlayerView.player = fullPlayer
                }

                val player = fullPlayer!!

                // Eski listener temizle
                fullListener?.let { player.removeListener(it) }

                fullListener = object : Player.Listener {

                    override fun onPlaybackStateChanged(state: Int) {
                        // The listener checks only the stop flag. Stale listeners are removed by
                        // requestStopInternal, and the advances this one schedules use the
                        // generation current at that moment.
                        if (stopped) return

                        when (state) {

                            // ExoPlayer can enter STATE_READY again after buffering. Each entry
                            // replaces the backup timer, so the deadline restarts from that point.
                            Player.STATE_READY -> {
                                // Backup timer → exo duration 0 gelse bile media.duration geçerli
                                setupFullBackupTimer(media, player.duration, loop)
                            }

                            Player.STATE_ENDED -> {
                                Log.d(TAG, "FULL STATE_ENDED → Next")
                                // A player in REPEAT_MODE_ONE does not reach STATE_ENDED, so in
                                // practice this branch advances only non-looping items.
                                if (!loop) {
                                    scheduleFullNext(0)
                                }
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "FULL video error: ${error.message}")
                        // An error waits one second before the next item.
                        if (!loop) scheduleFullNext(1000)
                    }
                }

                player.addListener(fullListener!!)

                // The repeat mode is set before prepare, so the single-video case loops inside
                // ExoPlayer with no timer or listener advance.
                player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                player.prepare()
                player.playWhenReady = true
            }
        }
    }

    /**
     * Forces an advance once a deadline passes without STATE_ENDED having scheduled one first.
     */
    private fun setupFullBackupTimer(media: MediaItemData, exoDuration: Long, loop: Boolean) {
        if (loop) {
            // Tek video loop ise backup timer gerekmez
            return
        }

        fullTimer?.removeCallbacksAndMessages(null)

        val jsonMs = if (media.duration > 0) media.duration * 1000L else 0L
        val hasExoDur = exoDuration > 0L && exoDuration != Long.MIN_VALUE

        // Example: duration 20 with an ExoPlayer duration of 18500 ms gives 20000, plus 3000 makes
        // 23000 ms. With no duration from either source the result is 13000 ms. Only a positive
        // ExoPlayer duration counts.
        val baseDuration = when {
            jsonMs > 0 && hasExoDur -> maxOf(jsonMs, exoDuration)
            jsonMs > 0 -> jsonMs
            hasExoDur -> exoDuration
            else -> 10_000L // en kötü 10 sn
        }

        val backupTime = baseDuration + 3000L // +3 sn güvenlik

        Log.d(TAG, "FULL backup timer = $backupTime ms (exo=$exoDuration, json=$jsonMs)")

        // A fresh Handler is assigned each time. scheduleFullNext cancels and drops it, so a
        // normal end removes the pending backup before it fires.
        fullTimer = Handler(Looper.getMainLooper())
        fullTimer?.postDelayed({
            // This callback checks the stop flag but not the generation; it relies on
            // requestStopInternal removing this Handler's messages.
            if (!stopped) {
                Log.w(TAG, "FULL backup tetiklendi → force next")
                scheduleFullNext(0)
            }
        }, backupTime)
    }

    /**
     * Every full-mode advance goes through here. Worker-thread callers pass the generation they
     * captured, and main-thread listener and backup callers take the current one. The pending
     * backup is cancelled first, so it and this advance do not both fire for one item.
     */
    private fun scheduleFullNext(delay: Long, gen: Int = generation) {

        fullTimer?.removeCallbacksAndMessages(null)
        fullTimer = null

        mainHandler.postDelayed({
            if (!stopped && gen == generation) {
                playNextFull()
            }
        }, delay)
    }

    // -------------------------------------------------------------------------
    // SPLIT MODE
    // -------------------------------------------------------------------------
    private fun setupSplitMode() {
        Log.d(TAG, "setupSplitMode()")

        // The four pane views stay hidden until each zone's first item arrives.
        activity.runOnUiThread {
            qrLayout.visibility = View.GONE
            fullContainer.visibility = View.GONE
            splitContainer.visibility = View.VISIBLE

            pane1Image.visibility = View.GONE
            pane2Image.visibility = View.GONE
            pane1PlayerView.visibility = View.GONE
            pane2PlayerView.visibility = View.GONE
        }

        // Split=true olan playlistler içinden zone'lara göre ayır
        val splitPlaylists = playlists.filter { it.split }

        // Media whose zone is neither 1 nor 2 is dropped. Items keep playlist order, then their
        // order within each playlist.
        zone1MediaList = splitPlaylists.flatMap { pl -> pl.media.filter { it.zone == 1 } }
        zone2MediaList = splitPlaylists.flatMap { pl -> pl.media.filter { it.zone == 2 } }

        zone1Index = 0
        zone2Index = 0

        // From here the two zones run separate loops, each with its own index, timer, player and
        // listener. An empty zone plays nothing and its views stay hidden.
        if (zone1MediaList.isNotEmpty()) playNextZone1()
        if (zone2MediaList.isNotEmpty()) playNextZone2()
    }

    // -------------------------------------------------------------------------
    // ZONE-1
    // -------------------------------------------------------------------------
    private fun playNextZone1() {

        // Only the stop flag is checked here, not the screen-registration callback.
        if (stopped) return
        if (zone1MediaList.isEmpty()) return

        val singleVideo =
            zone1MediaList.size == 1 && zone1MediaList[0].type.equals("video", true)

        val index = zone1Index % zone1MediaList.size
        val media = zone1MediaList[index]
        zone1Index = (zone1Index + 1) % zone1MediaList.size

        when (media.type.lowercase()) {

            "image" -> playZone1Image(media)

            "video" -> playZone1Video(media, singleVideo)

            else -> scheduleZone1Next(1000)
        }
    }

    private fun playZone1Image(media: MediaItemData) {

        zone1Timer?.removeCallbacksAndMessages(null)
        zone1Timer = null

        val gen = generation
        thread {

            val file = cache.ensureDownloaded(media)

            // decodeFile returns null for a file it cannot decode, so a missing or undecodable
            // file shows black and keeps the item's normal duration instead of being skipped.
            val bmp = if (file != null && file.exists())
                BitmapFactory.decodeFile(file.absolutePath)
            else null

            activity.runOnUiThread {

                if (stopped || gen != generation) return@runOnUiThread

                enableImmersive()

                pane1PlayerView.visibility = View.GONE
                pane1Image.visibility = View.VISIBLE

                if (bmp != null) pane1Image.setImageBitmap(bmp)
                else pane1Image.setImageResource(android.R.color.black)
            }

            // Same rule as full images: seconds times 1000, at least 2000 ms, and 5000 ms when no
            // positive duration is given.
            val durMs = if (media.duration > 0)
                (media.duration * 1000L).coerceAtLeast(2000L)
            else 5000L

            scheduleZone1Next(durMs, gen)
        }
    }

    private fun playZone1Video(media: MediaItemData, loop: Boolean) {

        zone1Timer?.removeCallbacksAndMessages(null)
        zone1Timer = null

        val gen = generation
        thread {

            val file = cache.ensureDownloaded(media)

            if (file == null || !file.exists()) {
                // As in full mode, a looping zone whose file is missing schedules nothing.
                if (!loop) scheduleZone1Next(0, gen)
                return@thread
            }

            activity.runOnUiThread {

                if (stopped || gen != generation) return@runOnUiThread

                enableImmersive()

                pane1PlayerView.visibility = View.VISIBLE
                pane1Image.visibility = View.GONE

                pane1PlayerView.useController = false
                pane1PlayerView.onResume()

                // Each pane owns its player, so both zones can play videos at the same time.
                if (pane1Player == null) {
                    pane1Player = ExoPlayer.Builder(activity).build()
                    pane1PlayerView.player = pane1Player
                }

                val player = pane1Player!!

                zone1Listener?.let { player.removeListener(it) }

                zone1Listener = object : Player.Listener {

                    override fun onPlaybackStateChanged(state: Int) {

                        if (stopped) return

                        when (state) {

                            Player.STATE_READY -> {
                                setupZone1BackupTimer(media, player.duration, loop)
                            }

                            Player.STATE_ENDED -> {
                                if (!loop) scheduleZone1Next(0)
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (!loop) scheduleZone1Next(1000)
                    }
                }

                player.addListener(zone1Listener!!)

                player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                player.prepare()
                player.playWhenReady = true
            }
        }
    }

    /**
     * Uses the same deadline rule as setupFullBackupTimer but touches only zone1Timer, so zone 2's
     * pending backup is unaffected.
     */
    private fun setupZone1BackupTimer(media: MediaItemData, exoDuration: Long, loop: Boolean) {

        if (loop) return

        zone1Timer?.removeCallbacksAndMessages(null)

        val jsonMs = if (media.duration > 0) media.duration * 1000L else 0L
        val hasExo = exoDuration > 0 && exoDuration != Long.MIN_VALUE

        val base = when {
            jsonMs > 0 && hasExo -> maxOf(jsonMs, exoDuration)
            jsonMs > 0 -> jsonMs
            hasExo -> exoDuration
            else -> 10_000L
        }

        val backup = base + 3_000L

        zone1Timer = Handler(Looper.getMainLooper())
        zone1Timer?.postDelayed({
            if (!stopped) {
                Log.w(TAG, "Zone1 backup timer → next")
                scheduleZone1Next(0)
            }
        }, backup)
    }

    /**
     * Works like scheduleFullNext for zone 1: it cancels zone1Timer, then posts on the shared
     * mainHandler with a generation guard.
     */
    private fun scheduleZone1Next(delay: Long, gen: Int = generation) {

        zone1Timer?.removeCallbacksAndMessages(null)
        zone1Timer = null

        mainHandler.postDelayed({
            if (!stopped && gen == generation) playNextZone1()
        }, delay)
    }

    // -------------------------------------------------------------------------
    // ZONE-2
    // -------------------------------------------------------------------------
    private fun playNextZone2() {

        // Mirrors zone 1 on pane 2 with its own index, timer, player and listener; a change to one
        // zone's logic does not carry over to the other.
        if (stopped) return
        if (zone2MediaList.isEmpty()) return

        val singleVideo =
            zone2MediaList.size == 1 && zone2MediaList[0].type.equals("video", true)

        val index = zone2Index % zone2MediaList.size
        val media = zone2MediaList[index]
        zone2Index = (zone2Index + 1) % zone2MediaList.size

        when (media.type.lowercase()) {

            "image" -> playZone2Image(media)

            "video" -> playZone2Video(media, singleVideo)

            else -> scheduleZone2Next(1000)
        }
    }

    private fun playZone2Image(media: MediaItemData) {

        zone2Timer?.removeCallbacksAndMessages(null)
        zone2Timer = null

        val gen = generation
        thread {

            val file = cache.ensureDownloaded(media)

            val bmp = if (file != null && file.exists())
                BitmapFactory.decodeFile(file.absolutePath)
            else null

            activity.runOnUiThread {

                if (stopped || gen != generation) return@runOnUiThread

                enableImmersive()

                pane2PlayerView.visibility = View.GONE
                pane2Image.visibility = View.VISIBLE

                if (bmp != null) pane2Image.setImageBitmap(bmp)
                else pane2Image.setImageResource(android.R.color.black)
            }

            val durMs = if (media.duration > 0)
                (media.duration * 1000L).coerceAtLeast(2000L)
            else 5000L

            // The delay runs independently of zone 1, so the two panes change at different
            // moments.
            scheduleZone2Next(durMs, gen)
        }
    }

    private fun playZone2Video(media: MediaItemData, loop: Boolean) {

        zone2Timer?.removeCallbacksAndMessages(null)
        zone2Timer = null

        val gen = generation
        thread {

            val file = cache.ensureDownloaded(media)

            if (file == null || !file.exists()) {
                if (!loop) scheduleZone2Next(0, gen)
                return@thread
            }

            activity.runOnUiThread {

                if (stopped || gen != generation) return@runOnUiThread

                enableImmersive()

                pane2PlayerView.visibility = View.VISIBLE
                pane2Image.visibility = View.GONE

                pane2PlayerView.useController = false
                pane2PlayerView.onResume()

                if (pane2Player == null) {
                    pane2Player = ExoPlayer.Builder(activity).build()
                    pane2PlayerView.player = pane2Player
                }

                val player = pane2Player!!

                zone2Listener?.let { player.removeListener(it) }

                zone2Listener = object : Player.Listener {

                    override fun onPlaybackStateChanged(state: Int) {

                        if (stopped) return

                        when (state) {

                            Player.STATE_READY -> {
                                setupZone2BackupTimer(media, player.duration, loop)
                            }

                            Player.STATE_ENDED -> {
                                if (!loop) scheduleZone2Next(0)
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (!loop) scheduleZone2Next(1000)
                    }
                }

                player.addListener(zone2Listener!!)

                player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                player.prepare()
                player.playWhenReady = true
            }
        }
    }

    /**
     * Same rule as zone 1. Example: duration 0 with an ExoPlayer duration of 30000 ms gives 33000
     * ms.
     */
    private fun setupZone2BackupTimer(media: MediaItemData, exoDuration: Long, loop: Boolean) {

        if (loop) return

        zone2Timer?.removeCallbacksAndMessages(null)

        val jsonMs = if (media.duration > 0) media.duration * 1000L else 0L
        val hasExo = exoDuration > 0 && exoDuration != Long.MIN_VALUE

        val base = when {
            jsonMs > 0 && hasExo -> maxOf(jsonMs, exoDuration)
            jsonMs > 0 -> jsonMs
            hasExo -> exoDuration
            else -> 10_000L
        }

        val backup = base + 3_000L

        zone2Timer = Handler(Looper.getMainLooper())
        zone2Timer?.postDelayed({
            if (!stopped) {
                Log.w(TAG, "Zone2 backup timer → next")
                scheduleZone2Next(0)
            }
        }, backup)
    }

    /**
     * Works like scheduleZone1Next but cancels only zone2Timer.
     */
    private fun scheduleZone2Next(delay: Long, gen: Int = generation) {

        zone2Timer?.removeCallbacksAndMessages(null)
        zone2Timer = null

        mainHandler.postDelayed({
            if (!stopped && gen == generation) playNextZone2()
        }, delay)
    }

    // -------------------------------------------------------------------------
    // STOP
    // -------------------------------------------------------------------------
    private fun requestStopInternal() {

        Log.d(TAG, "requestStopInternal()")
        // Set first, so listener callbacks already queued see the flag and do nothing. UI posts
        // and advances of worker threads started before this see the new generation instead,
        // because a restart clears the flag again at once.
        stopped = true
        generation++

        mainHandler.removeCallbacksAndMessages(null)

        // Clearing mainHandler drops every pending advance of all areas at once. The per-area
        // timers are separate Handlers and need their own removal.
        fullTimer?.removeCallbacksAndMessages(null)
        zone1Timer?.removeCallbacksAndMessages(null)
        zone2Timer?.removeCallbacksAndMessages(null)

        fullTimer = null
        zone1Timer = null
        zone2Timer = null

        // UI'ı gizle
        activity.runOnUiThread {
            // Off the UI thread this block is only posted, so the views may hide after the players
            // below are already released.
            fullImage.visibility = View.GONE
            pane1Image.visibility = View.GONE
            pane2Image.visibility = View.GONE

            fullPlayerView.visibility = View.GONE
            pane1PlayerView.visibility = View.GONE
            pane2PlayerView.visibility = View.GONE
        }

        // Listener'ları kaldır
        fullListener?.let { fullPlayer?.removeListener(it) }
        zone1Listener?.let { pane1Player?.removeListener(it) }
        zone2Listener?.let { pane2Player?.removeListener(it) }

        // The stored listeners are cleared so the next video has no stale listener to remove from
        // a newly built player.
        fullListener = null
        zone1Listener = null
        zone2Listener = null

        // Player'ları durdur & release
        fullPlayer?.stop()
        // A released player cannot be reused, which is why the fields are nulled below and the
        // play methods build a new player when they find null.
        fullPlayer?.release()

        pane1Player?.stop()
        pane1Player?.release()

        pane2Player?.stop()
        pane2Player?.release()

        fullPlayer = null
        pane1Player = null
        pane2Player = null
    }
}
