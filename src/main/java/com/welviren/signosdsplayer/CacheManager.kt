package com.welviren.signosdsplayer

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Basit cache yöneticisi:
 * - Media dosyalarını local storage'da saklar
 * - Eğer dosya yoksa / erişilemezse webden indirir
 * - İndirme sırasında doluluk yüzdesini raporlar
 * - İsteğe bağlı SHA-256 kontrolü yapar
 * - stopFlag ile indirme yarıda kesilebilir
 */
class CacheManager(
    private val context: Context,
    private val baseUrl: String
) {
    private val TAG = "SignosCache"

    private val cacheDir: File = File(context.filesDir, "media_cache").apply {
        if (!exists()) mkdirs()
    }

    /**
     * Medya için cache dosya adını döndürür.
     */
    private fun fileNameFor(media: MediaItemData): String {
        // Eğer hash varsa onu kullan, yoksa path'ten bir isim üret
        val safePath = media.path.replace("[^A-Za-z0-9._-]".toRegex(), "_")
        return media.hash ?: safePath
    }

    /**
     * Verilen medyayı cache'e indirir veya zaten varsa döner.
     *
     * @param stopFlag true döndürürse indirme kesilir
     * @param onProgress 0..100 yüzde ile dolu çağrılır
     */
    fun ensureDownloaded(
        media: MediaItemData,
        stopFlag: (() -> Boolean)? = null,
        onProgress: ((Int) -> Unit)? = null
    ): File? {
        val name = fileNameFor(media)
        val targetFile = File(cacheDir, name)
        val tempFile = File(cacheDir, "$name.tmp")

        // 1) Zaten doğru boyutta dolu dosya varsa dön
        if (targetFile.exists() && targetFile.length() > 0) {
            if (isSizeOk(media, targetFile)) {
                Log.d(TAG, "✅ Cache hit: ${targetFile.name} (${targetFile.length()} bytes)")
                return targetFile
            } else {
                Log.w(TAG, "⚠️ Size mismatch (cached), yeniden indirilecek: ${targetFile.name}")
                targetFile.delete()
            }
        }

        // 2) İndirme için geçici dosyayı sıfırla
        if (tempFile.exists()) tempFile.delete()

        // Tam URL oluştur
        val fullUrl = if (media.path.startsWith("http")) {
            media.path
        } else {
            baseUrl.trimEnd('/') + "/" + media.path.trimStart('/')
        }

        Log.d(TAG, "⬇️ Download start: $fullUrl -> ${tempFile.absolutePath}")

        var conn: HttpURLConnection? = null
        var input: BufferedInputStream? = null
        var output: FileOutputStream? = null

        return try {
            val url = URL(fullUrl)
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                requestMethod = "GET"
                doInput = true
            }

            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.e(TAG, "HTTP error $code for $fullUrl")
                return null
            }

            val totalBytes = conn.contentLengthLong // -1 olabilir
            input = BufferedInputStream(conn.inputStream)
            output = FileOutputStream(tempFile)

            val buf = ByteArray(64 * 1024)
            var downloaded: Long = 0

            while (true) {
                // Durdurma isteği gelirse iptal et
                if (stopFlag != null && stopFlag()) {
                    Log.w(TAG, "⛔ Download aborted by stopFlag for ${media.path}")
                    tempFile.delete()
                    return null
                }

                val read = input.read(buf)
                if (read <= 0) break

                output.write(buf, 0, read)
                downloaded += read

                if (totalBytes > 0 && onProgress != null) {
                    val percent = ((downloaded * 100) / totalBytes).toInt()
                    onProgress(percent.coerceIn(0, 100))
                }
            }

            output.flush()

            // 3) Boyut kontrolü (totalBytes geldiyse)
            if (totalBytes > 0L && downloaded < totalBytes) {
                Log.e(TAG, "❌ Incomplete download: $downloaded / $totalBytes bytes for ${media.path}")
                tempFile.delete()
                return null
            }

            // 4) İsteğe bağlı SHA-256 doğrulama (hash varsa); uyuşmazlıkta dosya atılır
            media.hash?.let { expectedHash ->
                val actualHash = sha256Of(tempFile)
                if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                    Log.w(TAG, "⚠️ Hash mismatch for ${media.path}\nexpected=$expectedHash\nactual  =$actualHash")
                    tempFile.delete()
                    return null
                } else {
                    Log.d(TAG, "✅ Hash OK for ${media.path}")
                }
            }

            // 5) Geçici dosyayı gerçek cache dosyasına taşı
            if (targetFile.exists()) targetFile.delete()
            if (!tempFile.renameTo(targetFile)) {
                // rename başarısız olursa copy+delete fallback
                tempFile.copyTo(targetFile, overwrite = true)
                tempFile.delete()
            }

            Log.d(TAG, "✅ Download done: ${targetFile.name} (${targetFile.length()} bytes)")
            targetFile

        } catch (e: Exception) {
            Log.e(TAG, "ensureDownloaded error for ${media.path}: ${e.message}", e)
            // yarım kalan geçici dosyayı temizle
            tempFile.delete()
            null
        } finally {
            closeQuietly(input)
            closeQuietly(output)
            conn?.disconnect()
        }
    }

    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Cache dosyasının full indirilmiş olup olmadığına dair sadece SIZE bazlı kontrol.
     */
    private fun isSizeOk(media: MediaItemData, file: File): Boolean {
        val expected = media.sizeBytes
        return if (expected > 0 && file.length() != expected) {
            Log.w(TAG, "Size mismatch for ${media.path}: file=${file.length()} bytes, expected=$expected")
            false
        } else true
    }

    /**
     * Dosyadan SHA-256 hash üretir.
     */
    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Tüm medyaları önceden indir (preload).
     *
     * @param stopFlag indirme tamamen kesilsin mi?
     * @param onProgress (index, total, label, percentForCurrentFile 0..100)
     *
     * - index: 1..total
     * - total: toplam eşsiz medya sayısı
     * - label: "IMAGE - 3c1d...jpg" gibi bir açıklama
     * - percent: o anki dosyanın indirilen yüzdesi (0..100)
     */
    fun preloadAll(
        allMedia: List<MediaItemData>,
        stopFlag: () -> Boolean,
        onProgress: (index: Int, total: Int, label: String, percent: Int) -> Unit
    ) {
        // Aynı hash/path'e sahip medyaları tekrar indirmemek için set
        val seen = LinkedHashMap<String, MediaItemData>()
        allMedia.forEach { m ->
            val key = m.hash ?: m.path
            if (!seen.containsKey(key)) {
                seen[key] = m
            }
        }

        val unique = seen.values.toList()
        val total = unique.size
        if (total == 0) return

        var index = 0
        for (media in unique) {
            if (stopFlag()) {
                Log.w(TAG, "⛔ Preload durduruldu (stopFlag)")
                return
            }

            index++
            val label = "${media.type.uppercase()} - ${media.path}"
            onProgress(index, total, label, 0)

            // Bu dosya için indirme sürecine yüzde raporlatıyoruz; yalnızca değişen yüzde bildirilir
            var lastFilePercent = 0
            val file = ensureDownloaded(
                media = media,
                stopFlag = stopFlag,
                onProgress = { p ->
                    if (p != lastFilePercent) {
                        lastFilePercent = p
                        onProgress(index, total, label, p)
                    }
                }
            )

            if (file != null) {
                // Dosya tam indirildi → %100 bildir
                onProgress(index, total, label, 100)
            } else {
                Log.w(TAG, "Preload fail: ${media.path}")
            }
        }

        Log.d(TAG, "✅ Preload tamamlandı. total=$total")
    }
}
