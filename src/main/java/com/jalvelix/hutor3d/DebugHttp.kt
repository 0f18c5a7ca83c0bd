package com.jalvelix.hutor3d

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Диагностика HTTP: делает запрос на заданный адрес (POST, если тело не пустое, иначе GET)
 * и возвращает во фронт через NB_HTTP_DEBUG(строка) код ответа с телом либо текст исключения.
 */
object DebugHttp {
    /**
     * Runs off the calling thread, because network I/O on the UI thread is not allowed on Android.
     */
    fun call(activity: MainActivity, url: String, body: String) {
        Thread {
            val msg = try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 12000
                }
                if (body.isNotEmpty()) {
                    conn.requestMethod = "POST"; conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // For error codes inputStream throws, so the body comes from errorStream, which
                // may be null.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                conn.disconnect()
                "$code $text"
            } catch (e: Exception) {
                "ERR ${e.message}"
            }
            // JSONObject.quote makes msg a valid JS string literal, so quotes or newlines in a
            // response can't break the script.
            activity.evalJs("window.NB_HTTP_DEBUG&&NB_HTTP_DEBUG(" + JSONObject.quote(msg) + ")")
        }.start()
    }
}
