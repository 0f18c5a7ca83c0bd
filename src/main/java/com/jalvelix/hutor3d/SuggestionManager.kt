package com.jalvelix.hutor3d

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Предложения пользователя разработчику: текст (+ необязательный скриншот в base64) уходит POST
 * на сервер. Результат (true/false) возвращается во фронт через window.NB_SUGGEST_DONE.
 */
object SuggestionManager {
    private const val TAG = "SuggestionManager"

    private val main = Handler(Looper.getMainLooper())

    /** Хранилище стабильного анонимного автора для отзывов без аккаунта. */
    private const val PREFS = "suggestion_author"
    private const val KEY_AUTHOR = "author_id"

    private const val CONNECT_TIMEOUT_MS = 6000
    private const val READ_TIMEOUT_MS = 6000

    /**
     * Стабильный идентификатор автора: id аккаунта, если он есть, иначе сохранённый в prefs
     * 12-символьный идентификатор из случайного UUID.
     */
    fun authorId(activity: MainActivity): String {
        // An empty account id is treated as no account.
        val acct = AccountManager.accountId(activity).ifEmpty { null }
        if (acct != null) return acct
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_AUTHOR, null) ?: run {
            // 32 hex digits with the dashes removed, cut to 12, for example 3f2a9c1b7d4e. It is
            // saved and reused, so anonymous feedback keeps a single author.
            val fresh = UUID.randomUUID().toString().replace("-", "").take(12)
            prefs.edit().putString(KEY_AUTHOR, fresh).apply()
            fresh
        }
    }

    /**
     * Шлёт предложение в фоне. Колбэк — UI-поток; если окно уже закрывается, результат выбрасываем.
     * @param text текст предложения
     * @param shotBase64 скриншот в base64 или null
     */
    fun send(activity: MainActivity, text: String, shotBase64: String?) {
        val content = text.trim()
        // Blank or whitespace-only text is dropped with no request and no callback to the front.
        if (content.isEmpty()) return
        val author = authorId(activity)
        Thread {
            // Network errors and timeouts become false rather than killing the thread.
            val ok = try {
                postFeedback(content, author, shotBase64)
            } catch (e: Exception) {
                Log.w(TAG, "Не удалось отправить предложение: ${e.message}")
                false
            }
            // The result is delivered on the main looper. If the activity is finishing by then,
            // the front gets no callback.
            main.post {
                if (activity.isFinishing) return@post
                activity.evalJs("window.NB_SUGGEST_DONE&&window.NB_SUGGEST_DONE($ok)")
            }
        }.start()
    }

    /** POST формы на submit_feedback.php; успех — любой код 2xx. */
    private fun postFeedback(text: String, author: String, shotBase64: String?): Boolean {
        val url = URL(BuildConfig.SUGGESTION_URL)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = 18000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        }
        val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}, " +
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        val body = buildString {
            append("text=").append(URLEncoder.encode(text, "UTF-8"))
            append("&version=").append(URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8"))
            append("&author=").append(URLEncoder.encode(author, "UTF-8"))
            append("&device=").append(URLEncoder.encode(deviceInfo, "UTF-8"))
            // A null or empty screenshot leaves the shot field out of the form.
            if (!shotBase64.isNullOrEmpty()) {
                // base64 содержит `+` и `=` — их нужно URL-кодировать для формы
                append("&shot=").append(URLEncoder.encode(shotBase64, "UTF-8"))
            }
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // The response body is never read. Only the status code decides the result.
        conn.disconnect()
        return code in 200..299
    }

}
