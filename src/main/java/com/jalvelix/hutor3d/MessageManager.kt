package com.jalvelix.hutor3d

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Входящие сообщения разработчика.
 *
 * Сообщения тянутся с сервера запросом с метриками в query (author/play/since/device/v):
 *   1) тихо при уходе приложения в фон (onPause);
 *   2) по явному вызову check из JS — тогда результат уходит во фронт как window.NB_MSG.onList(json).
 */
object MessageManager {
    private const val TAG = "MessageManager"
    private const val PREFS = "play_stats"

    /** Момент старта текущей сессии (foreground). 0 — приложение не активно. */
    private var sessionStart = 0L

    /** Активность вернулась на экран — запомнили дату первого запуска (если ещё нет) и старт сессии. */
    fun onResume(activity: MainActivity) {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!sp.contains("since")) {   // самый первый запуск — запоминаем его дату
            // Written only once, on the first launch. XXX adds the zone offset in the form +03:00.
            sp.edit().putString("since", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())).apply()
        }
        sessionStart = System.currentTimeMillis()
    }

    /** Активность ушла на задний план — накинули отыгранное время в счётчик «всего играли». */
    fun onPause(activity: MainActivity) {
        // Returns early on a pause with no matching resume, so one session is never added twice.
        if (sessionStart == 0L) return
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Whole seconds, rounded down: 90 500 ms of play adds 90.
        val gained = (System.currentTimeMillis() - sessionStart) / 1000
        // Cleared before the total is saved, so playSeconds stops adding this session on top of
        // the stored value.
        sessionStart = 0L
        sp.edit().putLong("play", sp.getLong("play", 0) + gained).apply()
        // тихий опрос входящих при каждом уходе в фон
        check(activity, SuggestionManager.authorId(activity), silent = true)
    }

    /** полное время: прошлое (prefs) + текущая сессия */
    private fun playSeconds(activity: MainActivity): Long {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Includes the unsaved foreground session, so the reported time stays current while
        // playing.
        val live = if (sessionStart > 0) (System.currentTimeMillis() - sessionStart) / 1000 else 0L
        return sp.getLong("play", 0) + live
    }

    private fun since(activity: MainActivity): String =
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("since", "") ?: ""

    /**
     * Тянет входящие с сервера.
     * @param silent true = только запрос, фронт не уведомляется; false = результат стучится во фронт
     * как window.NB_MSG.onList(json).
     */
    fun check(activity: MainActivity, author: String, silent: Boolean = false) {
        Thread {
            // The front gets this on any exception or any code other than 200.
            var json = "{\"ok\":false}"
            try {
                val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
                val q = "?author=${URLEncoder.encode(author, "UTF-8")}" +
                    "&play=${playSeconds(activity)}" +
                    "&since=${URLEncoder.encode(since(activity), "UTF-8")}" +
                    "&device=${URLEncoder.encode(device, "UTF-8")}" +
                    "&v=${URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8")}"
                val conn = (URL(BuildConfig.MESSAGES_URL + q)
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                conn.disconnect()
                // Only exactly 200 replaces the fallback. Other 2xx codes still report ok:false.
                if (code == 200) json = text
            } catch (e: Exception) {
                Log.w(TAG, "messages: ${e.message}")
            }
            // Silent calls from onPause never touch the page.
            if (!silent) activity.evalJs("window.NB_MSG&&NB_MSG.onList(" + JSONObject.quote(json) + ")")
        }.start()
    }

}
