/*
 * Posts the given body to the presence server on a background thread and passes the reply, or a
 * failure placeholder, to the page through NB_PRESENCE. A volatile busy flag, set before the
 * thread starts and cleared before the callback, drops calls made while one request is running.
 */
package com.jalvelix.hutor3d

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Heartbeat «я сейчас в игре»: фоновый POST на сервер присутствия, ответ уходит во фронт
 * как NB_PRESENCE(json).
 */
object PresenceManager {
    private const val TAG = "PresenceManager"

    @Volatile private var busy = false

    /** Отправляет presence ping; пока предыдущий не завершился, новые вызовы игнорируются. */
    fun send(activity: MainActivity, body: String) {
        if (busy) return
        busy = true
        Thread {
            // This default goes to the page when the request throws or the code is not 200.
            var out = "{\"ok\":false}"
            try {
                val url = URL(BuildConfig.PRESENCE_URL)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 4000
                    readTimeout = 4000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                conn.disconnect()
                // Only exactly 200 replaces the default, so other 2xx bodies and error bodies are
                // dropped.
                if (code == 200) out = text
            } catch (e: Exception) {
                Log.w(TAG, "presence: ${e.message}")
            }
            // This is reached after both success and caught failure, so a failed ping doesn't
            // block later sends.
            busy = false
            activity.evalJs("window.NB_PRESENCE&&NB_PRESENCE(" + JSONObject.quote(out) + ")")
        }.start()
    }
}
