/*
 * Wraps the signage server's HTTP endpoints with HttpURLConnection: a HEAD reachability ping, a
 * registration check, a raw playlist fetch and a heartbeat POST, all but the ping sending the
 * URL-encoded screenNumber. The calls share no state beyond the constructor value and baseUrl, so
 * they can be made in any order. Each blocks until its request finishes or times out, so Android
 * requires it off the main thread, and every failure is caught and logged instead of thrown.
 */
package com.welviren.signosdsplayer

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class ScreenStatusManager(private val screenNumber: String) {

    private val TAG = "ScreenStatusManager"
    // The signage server; the system property points a run or a test at another one.
    private val baseUrl = System.getProperty("signos.apiBaseUrl", "https://api.example/pos/signage")

    // -----------------------------------------------------
    // 1) İNTERNET KONTROLÜ
    // -----------------------------------------------------
    fun internetAvailable(): Boolean {
        return try {
            val url = URL("$baseUrl/ping.txt")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            // HEAD fetches only the status line and headers, and the 2-second timeouts keep the
            // probe short; any status from 200 to 399 counts as reachable.
            conn.requestMethod = "HEAD"

            val code = conn.responseCode
            conn.disconnect()

            code in 200..399
        } catch (e: Exception) {
            Log.w(TAG, "internetAvailable ERROR: ${e.message}")
            false
        }
    }

    // -----------------------------------------------------
    // 2) EKRAN KAYITLI MI?
    // -----------------------------------------------------
    fun isScreenRegistered(): Boolean {
        return try {
            val url = URL("$baseUrl/check_status.php?number=${URLEncoder.encode(screenNumber, "UTF-8")}")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            // On a 4xx or 5xx reply getInputStream throws, so the catch below turns an HTTP error
            // into false.
            val response = BufferedReader(InputStreamReader(conn.inputStream))
                .use { it.readText() }
            conn.disconnect()

            Log.d(TAG, "check_status response: $response")

            val json = JSONObject(response.trim())
            val status = json.optString("status", "")

            // For example, {"status":"ok"} or {"status":"7"} gives true, while {"status":"Not
            // Found"}, a missing status or "pending" gives false; a body that isn't JSON throws
            // and also gives false.
            when {
                status.equals("not found", true) -> {
                    Log.w(TAG, "\u274c Ekran kayıtlı değil: $screenNumber")
                    false
                }
                status.equals("ok", true) || status.equals("10", true) -> true
                status.toIntOrNull() != null -> true
                else -> false
            }
        } catch (e: Exception) {
            Log.w(TAG, "isScreenRegistered ERROR: ${e.message}")
            false
        }
    }

    // -----------------------------------------------------
    // 3) PLAYLIST JSON AL
    // -----------------------------------------------------
    fun fetchPlaylistData(): String? {
        return try {
            val url = URL("$baseUrl/get_contentN2.php?number=${URLEncoder.encode(screenNumber, "UTF-8")}")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000

            // The text is returned unparsed; an HTTP error status or a timeout makes this throw,
            // so callers must handle null.
            val text = BufferedReader(InputStreamReader(conn.inputStream))
                .use { it.readText() }
            conn.disconnect()

            Log.d(TAG, "playlist JSON alındı, uzunluk: ${text.length}")
            text
        } catch (e: Exception) {
            Log.e(TAG, "fetchPlaylistData ERROR: ${e.message}")
            null
        }
    }

    // -----------------------------------------------------
    // 4) HEARTBEAT EKRAN DURUMU GÜNCELLE
    // -----------------------------------------------------
    fun updateHeartbeat() {
        try {
            val url = URL("$baseUrl/update_screen_status.php")
            val postData = "number=${URLEncoder.encode(screenNumber, "UTF-8")}"

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // The form body has to be written before responseCode is read, because reading the
            // response sends the request and closes the output side.
            conn.outputStream.use { os ->
                os.write(postData.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            // Reading the code completes the POST; the code is only logged, so a failed heartbeat
            // never reaches the caller.
            val code = conn.responseCode
            Log.d(TAG, "Heartbeat gönderildi: $code")

            conn.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "updateHeartbeat ERROR: ${e.message}")
        }
    }
}
