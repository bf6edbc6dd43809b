/*
 * Runs a signage player screen that identifies itself by a persisted eight-digit number, shown as
 * text and as a QR code. On start, a worker thread checks connectivity and registration, then
 * takes playlist JSON from the server or from a disk copy. processJsonData parses that JSON into
 * Playlist objects, preloads every media item through cacheManager and hands the list to
 * playerEngine. A Timer repeats heartbeat, registration and playlist checks every two minutes:
 * losing registration lays the QR screen over running playback, and regaining it removes the QR
 * screen again. screenRegistered, playlists and lastJsonSignature are written on worker threads
 * and read on the UI thread and by the lambdas given to cacheManager and playerEngine.
 */
package com.welviren.signosdsplayer

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ui.PlayerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val TAG = "SignosPlayer"


    // Where media paths are fetched from; the system property points a run or a test at another server.
    private val assetBaseUrl = System.getProperty("signos.assetBaseUrl", "https://signage.example/pos/dashboard/")

    /**
     * Name of the file in app-private storage that holds the last trimmed JSON accepted from the
     * server; it is read only on a startup without internet.
     */
    private val playlistCacheFile = "last_playlist.json"

    /**
     * Built in onCreate from the screen number, so the lateinit managers below must not be touched
     * before onCreate has assigned them.
     */
    private lateinit var statusManager: ScreenStatusManager

    private lateinit var playerEngine: PlayerEngine
    private lateinit var cacheManager: CacheManager



    private lateinit var fullContainer: View
    private lateinit var splitContainer: View
    private lateinit var fullImage: ImageView
    private lateinit var fullPlayerView: PlayerView
    private lateinit var pane1Image: ImageView
    private lateinit var pane2Image: ImageView
    private lateinit var pane1PlayerView: PlayerView
    private lateinit var pane2PlayerView: PlayerView
    private lateinit var qrLayout: LinearLayout
    private lateinit var qrImage: ImageView
    private lateinit var screenText: TextView
    private lateinit var qrMessageText: TextView
    private lateinit var qrFooterText: TextView
    /**
     * Nullable, unlike the other views: showLoadingOverlay and hideLoadingOverlay use safe calls,
     * so a layout without this view only loses the overlay.
     */
    private var loadingOverlay: TextView? = null


    private var screenNumber: String = ""

    /**
     * Replaced only at the end of processJsonData, after preloading returns, so playerEngine never
     * receives a list whose preload call has not finished.
     */
    private var playlists: List<Playlist> = emptyList()

    private var timer: Timer? = null

    /**
     * String hashCode of the last accepted JSON; while it is null, the first JSON processed always
     * counts as changed.
     */
    private var lastJsonSignature: Int? = null

    /**
     * Volatile because worker threads write it while the preload stop condition and playerEngine's
     * lambda read it; starting at true keeps an offline startup's cached preload from being
     * stopped at once.
     */
    @Volatile
    private var screenRegistered: Boolean = true

    /**
     * The current rotation runnable is kept so that stopQrMessageLoop can remove exactly that one
     * from qrMsgHandler.
     */
    private var qrMsgRunnable: Runnable? = null
    private val qrMsgHandler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        enableImmersiveMode()
        setContentView(R.layout.activity_main)


        fullContainer = findViewById(R.id.fullContainer)
        splitContainer = findViewById(R.id.splitContainer)

        fullImage = findViewById(R.id.fullImage)
        fullPlayerView = findViewById(R.id.fullPlayer)

        pane1Image = findViewById(R.id.pane1Image)
        pane2Image = findViewById(R.id.pane2Image)
        pane1PlayerView = findViewById(R.id.pane1Player)
        pane2PlayerView = findViewById(R.id.pane2Player)

        qrLayout = findViewById(R.id.qrLayout)
        qrImage = findViewById(R.id.qrCodeImage)
        screenText = findViewById(R.id.screenNumberText)
        qrMessageText = findViewById(R.id.qrMessageText)
        qrFooterText = findViewById(R.id.qrFooterText)

        loadingOverlay = findViewById(R.id.loadingOverlay)

        debugUI("Uygulama başlıyor...")

        // Kayıtlı ekran numarası yoksa yeni bir tane üret ve sakla
        val prefs = getSharedPreferences("SignosPrefs", MODE_PRIVATE)
        // A number stored on an earlier run is reused, so the QR code stays the same across
        // restarts; only a first run generates a new one.
        val savedScreenNumber = prefs.getString("screenNumber", null)

        screenNumber = savedScreenNumber ?: generateRandomNumber(8)
        prefs.edit().putString("screenNumber", screenNumber).apply()


        screenText.text = screenNumber
        // The QR code encodes the bare screen number string, the same text shown in screenText.
        qrImage.setImageBitmap(generateQR(screenNumber))
        debugUI("ScreenNo=$screenNumber")

        statusManager = ScreenStatusManager(screenNumber)
        cacheManager = CacheManager(this, assetBaseUrl)

        // The engine receives every content view plus the QR layout, and a lambda so that it can
        // reapply immersive mode itself.
        playerEngine = PlayerEngine(
            activity = this,
            cache = cacheManager,
            fullContainer = fullContainer,
            splitContainer = splitContainer,
            fullImage = fullImage,
            fullPlayerView = fullPlayerView,
            pane1Image = pane1Image,
            pane2Image = pane2Image,
            pane1PlayerView = pane1PlayerView,
            pane2PlayerView = pane2PlayerView,
            qrLayout = qrLayout,
            enableImmersive = { enableImmersiveMode() }
        )

        // İlk olarak QR göster, içerik kontrolü sonradan yapılacak
        showQR()

        // Statü kontrolü ve cached/uzak içerik yükleme
        checkStatusAndLoadContent()

        // The first run is 120000 ms after onCreate and then every 120000 ms; each run only starts
        // a new thread, so a slow check can overlap the next one.
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkStatusPeriodically()
            }
        }, 120000, 120000) // 2 dakika
    }

    // =====================================================
    // İlk açılışta status + local/remote playlist senaryosu
    // =====================================================

    private fun checkStatusAndLoadContent() {
        // Every network call and the blocking preload in processJsonData run on this thread;
        // screen changes go through runOnUiThread.
        thread {
            try {
                val online = statusManager.internetAvailable()

                if (!online) {
                    Log.w(TAG, "🌐 İnternet yok (ilk açılış)")
                    debugUI("İnternet yok, diskten playlist aranıyor...")

                    val cachedJson = loadCachedPlaylistJson()
                    if (!cachedJson.isNullOrEmpty()) {
                        debugUI("İnternet yok, cached JSON ile devam")
                        processJsonData(cachedJson, fromCache = true)
                    } else {
                        debugUI("İnternet yok, cached playlist bulunamadı")
                        // On a first launch playlists is still empty here, so this path normally
                        // ends on the QR screen.
                        if (playlists.isNotEmpty()) {
                            runOnUiThread { startPlayback() }
                        } else {
                            runOnUiThread { showQR() }
                        }
                    }
                    return@thread
                }

                screenRegistered = statusManager.isScreenRegistered()
                debugUI("İlk kontrol: registered=$screenRegistered")

                if (!screenRegistered) {
                    Log.w(TAG, "Ekran kayıtlı değil, QR gösteriliyor")
                    runOnUiThread { showQR() }
                    return@thread
                }

                // Reached only online and registered; an empty reply calls startPlayback, which
                // does nothing when no playlist was ever loaded.
                val json = statusManager.fetchPlaylistData()
                if (!json.isNullOrEmpty()) {
                    debugUI("Playlist JSON alındı, uzunluk=${json.length}")
                    processJsonData(json, fromCache = false)
                } else {
                    Log.w(TAG, "Playlist boş JSON")
                    debugUI("Sunucudan içerik yok, varsa eski playlist ile devam")
                    runOnUiThread { startPlayback() }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Başlangıç Hatası: ${e.message}", e)
                debugUI("Başlangıç hatası: ${e.message}")
                // After an exception, playback continues only if an earlier playlist exists;
                // otherwise the QR screen from onCreate stays.
                if (playlists.isNotEmpty()) {
                    runOnUiThread { startPlayback() }
                }
            }
        }
    }


    private fun checkStatusPeriodically() {
        thread {
            try {
                // The heartbeat is sent before the connectivity check, so it is attempted even on
                // ticks that then stop for lack of internet.
                statusManager.updateHeartbeat()

                if (!statusManager.internetAvailable()) {
                    Log.w(TAG, "🌐 Periodik: internet yok → playback etkilenmeyecek")
                    return@thread
                }

                // 3 kez üst üste kontrol et
                val stillRegistered = retryScreenRegistered()

                // Only three failed checks in a row count as deregistration, so one failed answer
                // does not bring up the QR screen.
                if (!stillRegistered) {
                    // Setting this to false also makes the preload stop condition true and is seen
                    // by playerEngine through the lambda from startPlayback.
                    screenRegistered = false
                    Log.w(TAG, "❌ Ekran kayıtsız → QR OVERLAY GÖSTERİLECEK")

                    // Playback DURDURMADAN overlay göster
                    runOnUiThread { showQRSoft() }
                    // While unregistered, the playlist fetch below is skipped.
                    return@thread
                }

                // QR görünmüşse ama ekran kayıtlıysa → QR kapat, playback devam etsin
                if (!screenRegistered) {
                    // Restoring happens only on a false-to-true transition, so a registered screen
                    // is not reset on every tick.
                    screenRegistered = true
                    Log.i(TAG, "✔️ Ekran yeniden kayıtlı → QR kapanacak")
                    runOnUiThread { restorePlaybackAfterQR() }
                }

                // Playlist güncelle
                val json = statusManager.fetchPlaylistData()
                if (!json.isNullOrEmpty()) {

                    // A quick filter on the raw reply: the same hashCode skips parsing entirely,
                    // while a null last signature lets the reply through to processJsonData.
                    val lastSig = lastJsonSignature
                    val newSig = json.hashCode()

                    val changed = (lastSig == null) || (newSig != lastSig)

                    if (changed) {
                        Log.i(TAG, "🔄 Playlist değişmiş → sessiz preload yapılıyor")
                        processJsonData(json, fromCache = false)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Periodik hata: ${e.message}", e)
            }
        }
    }

    /**
     * Up to three calls, returning true on the first success; each failure, the last included, is
     * followed by a 1 s sleep, so a full failure blocks this thread for at least 3 s.
     */
    private fun retryScreenRegistered(): Boolean {
        repeat(3) {
            val registered = statusManager.isScreenRegistered()
            if (registered) return true
            Thread.sleep(1000)
        }
        return false
    }


    /**
     * Runs on a worker thread; any parse error, such as a media entry without "path", is caught at
     * the end and discards the whole update, keeping the current playlists.
     */
    private fun processJsonData(jsonString: String, fromCache: Boolean) {
        try {
            val cleanJson = jsonString.trim()
            val root = JSONObject(cleanJson)
            // Without a "playlists" array, the method returns silently and the screen is left as
            // it is.
            val playlistsArray = root.optJSONArray("playlists") ?: return

            val newPlaylists = mutableListOf<Playlist>()

            for (i in 0 until playlistsArray.length()) {
                val p = playlistsArray.getJSONObject(i)
                val isSplit = p.optInt("split", 0) == 1
                val playlistId = p.optString("playlistId", "")
                // A playlist without a "media" array is skipped, not added as an empty playlist.
                val mediaArr = p.optJSONArray("media") ?: continue

                val mediaList = mutableListOf<MediaItemData>()

                for (j in 0 until mediaArr.length()) {
                    val m = mediaArr.getJSONObject(j)

                    val path = m.getString("path")
                    val type = m.optString("type", "image").lowercase()

                    // Values are read as strings, so a number or a numeric string both parse;
                    // "abc" or a missing key gives 10 seconds and zone 1.
                    val duration = m.optString("duration", "10").toIntOrNull() ?: 10
                    val zone = m.optString("zone", "1").toIntOrNull() ?: 1
                    // A missing or blank hash becomes null, and hasPlaylistsChanged compares these
                    // nulls as equal.
                    val hash = m.optString("hash", null).let { if (it.isNullOrBlank()) null else it }

                    val sizeString = m.optString("size", "0")
                    val sizeFloat = sizeString.toFloatOrNull() ?: 0f
                    // The size is multiplied by 1024 and truncated, so "1.5" gives 1536 bytes and
                    // an unparsable value gives 0.
                    val sizeBytes = (sizeFloat * 1024f).toLong()

                    mediaList.add(
                        MediaItemData(
                            path = path,
                            type = type,
                            duration = duration,
                            hash = hash,
                            zone = zone,
                            sizeBytes = sizeBytes
                        )
                    )
                }

                newPlaylists.add(
                    Playlist(
                        id = playlistId,
                        split = isSplit,
                        media = mediaList
                    )
                )
            }

            // A reply that yields no playlists changes neither the playlists nor the stored
            // signature.
            if (newPlaylists.isEmpty()) {
                Log.w(TAG, "processJsonData: playlist yok")
                debugUI("Sunucudan playlist yok")
                return
            }

            debugUI(if (fromCache) "Diskten playlist alındı: count=${newPlaylists.size}" else "Yeni playlist alındı: count=${newPlaylists.size}")

            // JSON signature
            val newSig = cleanJson.hashCode()
            val lastSig = lastJsonSignature

            // Playlist değişti mi?
            val structuralChange = hasPlaylistsChanged(newPlaylists)
            // A change in either the parsed structure or the hash of the whole JSON counts, so
            // edits to fields that hasPlaylistsChanged ignores, such as duration or zone, are
            // still noticed.
            val signatureChanged = (lastSig == null || newSig != lastSig)
            val changed = structuralChange || signatureChanged

            Log.d(TAG, "processJsonData: changed=$changed, newSig=$newSig, lastSig=$lastJsonSignature")

            // When nothing changed, startPlayback still hands the same list to
            // playerEngine.restart.
            if (!changed && playlists.isNotEmpty()) {
                Log.d(TAG, "Playlist değişmemiş → mevcut oynatma devam")
                runOnUiThread { startPlayback() }
                return
            }

            // Yeni signature kaydet
            lastJsonSignature = newSig

            // Cache depolama
            if (!fromCache) saveCachedPlaylistJson(cleanJson)

            // Preload
            val mediaToPreload = newPlaylists.flatMap { it.media }
            Log.d(TAG, "Preload için toplam media: ${mediaToPreload.size}")
            debugUI("Preload başlıyor… media=${mediaToPreload.size} (fromCache=$fromCache)")

            runOnUiThread { showLoadingOverlay("Medya kontrol ediliyor…") }
            // Blocks this worker thread until preloadAll returns; the stop condition turns true as
            // soon as a periodic check marks the screen unregistered.
            cacheManager.preloadAll(
                mediaToPreload,
                stopFlag = { !screenRegistered },
                onProgress = { current, total, fileName, fileProgress ->
                    debugUI("Preload ${current}/${total}\n${fileName}\n%${fileProgress}")
                }
            )
            runOnUiThread { hideLoadingOverlay() }

            // The new list is stored even if preloading was stopped early by the stop condition.
            playlists = newPlaylists
            debugUI("Preload bitti, playback başlıyor")
            runOnUiThread { startPlayback() }

        } catch (e: Exception) {
            Log.e(TAG, "JSON Parse Error: ${e.message}", e)
            debugUI("JSON parse hatası: ${e.message}")
        }
    }




    /**
     * Compares by position: playlist count, split flag, media count, and each item's path and
     * hash; a reordering therefore counts as a change, while id, type, duration, zone and size are
     * not looked at.
     */
    private fun hasPlaylistsChanged(newList: List<Playlist>): Boolean {
        if (newList.size != playlists.size) return true

        for (i in newList.indices) {
            val np = newList[i]
            val op = playlists.getOrNull(i) ?: return true
            if (np.split != op.split) return true
            if (np.media.size != op.media.size) return true
            for (j in np.media.indices) {
                val nm = np.media[j]
                val om = op.media.getOrNull(j) ?: return true
                if (nm.path != om.path) return true
                if (nm.hash != om.hash) return true
            }
        }
        return false
    }

    /**
     * With no playlists this is a no-op; otherwise the engine gets a lambda that reads
     * screenRegistered afresh on each call, not the value at this moment.
     */
    private fun startPlayback() {
        Log.d(TAG, "startPlayback() çağrıldı, playlistCount=${playlists.size}")
        if (playlists.isEmpty()) {
            debugUI("Playback için playlist yok")
            return
        }

        stopQrMessageLoop()
        debugUI("Playback başlıyor…")
        playerEngine.restart(playlists) { screenRegistered }
    }

    /**
     * Stops the engine first and then hides both content containers, unlike showQRSoft, which
     * leaves playback running.
     */
    private fun showQR() {
        Log.d(TAG, "showQR()")
        playerEngine.requestStop()

        runOnUiThread {
            fullContainer.visibility = View.GONE
            splitContainer.visibility = View.GONE
            qrLayout.visibility = View.VISIBLE
            hideLoadingOverlay()

            startQrMessageLoop()
        }
    }

    /**
     * Must run on the UI thread, as the periodic check does through runOnUiThread; the content
     * containers are left as they are.
     */
    private fun showQRSoft() {
        Log.d(TAG, "showQRSoft()")

        qrLayout.visibility = View.VISIBLE

        // PlayerEngine durdurulmuyor → oynatma QR overlay altında devam eder

        startQrMessageLoop()
    }

    private fun restorePlaybackAfterQR() {
        Log.d(TAG, "restorePlaybackAfterQR()")

        stopQrMessageLoop()

        qrLayout.visibility = View.GONE
        hideLoadingOverlay()

        // If any playlist is split, the split container is shown and the full container hidden.
        val split = playlists.any { it.split }
        fullContainer.visibility = if (split) View.GONE else View.VISIBLE
        splitContainer.visibility = if (split) View.VISIBLE else View.GONE

        // Each pane is resumed in its own try block so that a failure on one player still lets the
        // others resume; a view without a player is skipped.
        try { // FULL
            fullPlayerView.player?.playWhenReady = true
        } catch (e: Exception) {
            Log.w(TAG, "fullPlayerView resume hata: ${e.message}")
        }

        try { // PANE1
            pane1PlayerView.player?.playWhenReady = true
        } catch (e: Exception) {
            Log.w(TAG, "pane1PlayerView resume hata: ${e.message}")
        }

        try { // PANE2
            pane2PlayerView.player?.playWhenReady = true
        } catch (e: Exception) {
            Log.w(TAG, "pane2PlayerView resume hata: ${e.message}")
        }
    }


    // =====================
    // Yardımcı Fonksiyonlar
    // =====================

    private fun generateRandomNumber(len: Int): String {
        // The first digit comes from 1..9, so the number never starts with zero; for len 8 this is
        // one digit plus seven from 0..9.
        val first = (1..9).random()
        val rest = (1 until len).joinToString("") { (0..9).random().toString() }
        return "$first$rest"
    }

    private fun generateQR(text: String): Bitmap {
        val size = 512
        // Encodes a 512 by 512 module matrix and copies it pixel by pixel, 262144 setPixel calls,
        // into an RGB_565 bitmap without alpha.
        val mat = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size)
            for (y in 0 until size)
                bmp.setPixel(x, y, if (mat[x, y]) Color.BLACK else Color.WHITE)
        return bmp
    }

    /**
     * Despite the name, messages only go to Logcat and nothing is shown on screen.
     */
    private fun debugUI(msg: String) {
        Log.d(TAG, msg)
    }

    private fun showLoadingOverlay(msg: String) {
        loadingOverlay?.let {
            it.visibility = View.VISIBLE
            it.text = msg
        }
    }

    private fun hideLoadingOverlay() {
        loadingOverlay?.visibility = View.GONE
    }

    /**
     * Shows the two messages in turn every 4 s; the loop ends by itself once qrLayout is no longer
     * visible, and the index starts at 0 on each call.
     */
    private fun startQrMessageLoop() {
        val messages = arrayOf(
            "Kurulum tamamlanmadı.\nLütfen bu ekranı yönetim panelinden eşleştirin.",
            "Setup incomplete.\nPlease pair this screen from the management dashboard."
        )

        var index = 0

        qrMsgRunnable = object : Runnable {
            override fun run() {
                if (qrLayout.visibility == View.VISIBLE) {
                    qrMessageText.text = messages[index]
                    index = (index + 1) % messages.size
                    qrMsgHandler.postDelayed(this, 4000)
                }
            }
        }

        // Clears whatever is still queued on this handler, so calling the method again does not
        // stack a second rotation.
        qrMsgHandler.removeCallbacksAndMessages(null)
        qrMsgHandler.post(qrMsgRunnable!!)
    }

    private fun stopQrMessageLoop() {
        qrMsgRunnable?.let { qrMsgHandler.removeCallbacks(it) }
    }


    // ===== CACHED PLAYLIST JSON =====

    private fun saveCachedPlaylistJson(json: String) {
        try {
            // MODE_PRIVATE replaces the file's earlier contents; a write failure is only logged.
            val fos = openFileOutput(playlistCacheFile, MODE_PRIVATE)
            fos.bufferedWriter(Charsets.UTF_8).use { it.write(json) }
            Log.d(TAG, "Playlist JSON disk'e kaydedildi ($playlistCacheFile)")
        } catch (e: Exception) {
            Log.e(TAG, "Playlist JSON kaydedilemedi: ${e.message}", e)
        }
    }

    private fun loadCachedPlaylistJson(): String? {
        return try {
            // A missing file throws and yields null, which the startup path treats like an empty
            // cache.
            val fis = openFileInput(playlistCacheFile)
            fis.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "Cached playlist JSON okunamadı: ${e.message}")
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops new periodic checks.
        timer?.cancel()
        stopQrMessageLoop()
        playerEngine.requestStop()
    }

    private fun enableImmersiveMode() {
        // The sticky immersive flag hides the bars again after the user swipes them into view.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
