/*
 * Runs admin requests against the admin server, each on a new thread, and reports the results to
 * the page's NB_ADMIN object. check pings with retries and enables the panel only on an ok reply.
 * list, players and accounts forward the server's JSON or an error JSON. The write actions post a
 * form and report back only a key or id with a boolean. Every request carries the author value in
 * the query string, and the write actions repeat the action and author in the form body.
 */
package com.jalvelix.hutor3d

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Админ-панель фидбека: сетевые вызовы к серверу и возврат ответа в
 * JS через NB_ADMIN.onX.
 */
object AdminManager {

    private const val TAG = "AdminManager"
    private const val CONNECT_TIMEOUT_MS = 6000
    /**
     * Shorter limits than the account calls: 6 seconds to connect and 8 seconds to read.
     */
    private const val READ_TIMEOUT_MS = 8000

    /**
     * Unlike the account helper, this one adds the question mark itself, so query must be bare
     * name=value pairs. Non-2xx replies are read from the error stream, an absent stream gives an
     * empty body, and exceptions reach the caller.
     */
    private fun http(method: String, query: String, body: String?): Pair<Int, String> {
        val conn = URL(BuildConfig.ADMIN_URL + "?" + query).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        return code to text
    }

    /** Проверка админ-доступа (ping, до 4 попыток); при успехе включает админку в JS. */
    fun check(activity: MainActivity, author: String) {
        Thread {
            var ok = false
            // Up to four pings, with a pause after each of 12, 24, 36 and 48 seconds. A failure on
            // the fourth attempt still sleeps 48 seconds before the loop ends, so a check that
            // fails every time waits 120 seconds in total before giving up.
            for (i in 1..4) {
                try {
                    val q = "action=ping&author=" + URLEncoder.encode(author, "UTF-8")
                    val (code, text) = http("GET", q, null)
                    // A 403 ends the thread at once, with no retry and no JS call.
                    if (code == 403) return@Thread
                    // Needs both a 200 status and ok true in the body. A 200 with non-JSON text
                    // throws, is logged, and counts as a failed attempt.
                    if (code == 200 && JSONObject(text).optBoolean("ok", false)) { ok = true; break }
                } catch (e: Exception) { Log.w(TAG, "admin ping ($i): ${e.message}") }
                // Stops retrying once the activity is finishing, so no further sleeps or calls
                // happen for it.
                if (activity.isFinishing) return@Thread
                Thread.sleep(12000L * i)
            }
            // On failure nothing is sent to JS, and the panel stays disabled.
            if (ok) activity.evalJs("window.NB_ADMIN&&NB_ADMIN.enable()")
        }.start()
    }

    /** Список заявок; JSON-ответ сервера уходит в JS. */
    fun list(activity: MainActivity, author: String) {
        Thread {
            val text = try {
                val q = "action=list&author=" + URLEncoder.encode(author, "UTF-8")
                val (code, out) = http("GET", q, null)
                // A non-200 reply is replaced by an error JSON that names the status, e.g. a 500
                // becomes {"ok":false,"error":"http_500"}. This lets the page tell an HTTP failure
                // from a network one.
                if (code == 200) out else "{\"ok\":false,\"error\":\"http_$code\"}"
            } catch (e: Exception) {
                Log.w(TAG, "admin list: ${e.message}")
                "{\"ok\":false,\"error\":\"network\"}"
            }
            // quote wraps the text as an escaped string literal, so onList receives it as one
            // string argument.
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onList(${JSONObject.quote(text)})")
        }.start()
    }

    /** Статусы игроков. */
    fun players(activity: MainActivity, author: String) {
        Thread {
            val text = try {
                val q = "action=players&author=" + URLEncoder.encode(author, "UTF-8")
                val (code, out) = http("GET", q, null)
                // Same handling as list: a 200 body is passed through, otherwise an http_ code or
                // network error is sent.
                if (code == 200) out else "{\"ok\":false,\"error\":\"http_$code\"}"
            } catch (e: Exception) {
                Log.w(TAG, "admin players: ${e.message}")
                "{\"ok\":false,\"error\":\"network\"}"
            }
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onPlayers(${JSONObject.quote(text)})")
        }.start()
    }

    /** Список аккаунтов. */
    fun accounts(activity: MainActivity, author: String) {
        Thread {
            val text = try {
                val q = "action=accounts&author=" + URLEncoder.encode(author, "UTF-8")
                val (code, out) = http("GET", q, null)
                // Same pass-through and error shapes as list and players.
                if (code == 200) out else "{\"ok\":false,\"error\":\"http_$code\"}"
            } catch (e: Exception) {
                Log.w(TAG, "admin accounts: ${e.message}")
                "{\"ok\":false,\"error\":\"network\"}"
            }
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onAccounts(${JSONObject.quote(text)})")
        }.start()
    }

    /** Задать статус st аккаунту key. */
    fun accSet(activity: MainActivity, author: String, key: String, st: String) {
        Thread {
            var ok = false
            try {
                // The form repeats the action and author that are also in the query string. Every
                // value is URL-encoded separately.
                val form = "action=acc_set&author=" + URLEncoder.encode(author, "UTF-8") +
                    "&key=" + URLEncoder.encode(key, "UTF-8") + "&st=" + URLEncoder.encode(st, "UTF-8")
                val (code, text) = http("POST", "action=acc_set&author=" + URLEncoder.encode(author, "UTF-8"), form)
                // ok stays false on any exception, any non-200 status, or a body without ok true.
                ok = code == 200 && JSONObject(text).optBoolean("ok", false)
            } catch (e: Exception) { Log.w(TAG, "admin acc_set: ${e.message}") }
            // Only the key and true or false are sent back, not the server's body. For example, a
            // timed-out request yields onAccSet with the key and false.
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onAccSet(${JSONObject.quote(key)},$ok)")
        }.start()
    }

    /** Удалить запись по ключу key. */
    fun accDel(activity: MainActivity, author: String, key: String) {
        Thread {
            var ok = false
            try {
                val form = "action=acc_del&author=" + URLEncoder.encode(author, "UTF-8") +
                    "&key=" + URLEncoder.encode(key, "UTF-8")
                // Same shape as accSet: action and author in the query, the key repeated with them
                // in the body.
                val (code, text) = http("POST", "action=acc_del&author=" + URLEncoder.encode(author, "UTF-8"), form)
                ok = code == 200 && JSONObject(text).optBoolean("ok", false)
            } catch (e: Exception) { Log.w(TAG, "admin acc_del: ${e.message}") }
            // Deletion results go to the same onAccSet callback as status changes, with the key
            // and a boolean.
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onAccSet(${JSONObject.quote(key)},$ok)")
        }.start()
    }

    /** Задать имя для id. */
    fun rename(activity: MainActivity, author: String, id: String, name: String) {
        Thread {
            var ok = false
            try {
                val form = "action=rename&author=" + URLEncoder.encode(author, "UTF-8") +
                    "&id=" + URLEncoder.encode(id, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
                // Action and author go in the query, and the id and new name go in the form body.
                val (code, text) = http("POST", "action=rename&author=" + URLEncoder.encode(author, "UTF-8"), form)
                ok = code == 200 && JSONObject(text).optBoolean("ok", false)
            } catch (e: Exception) { Log.w(TAG, "admin rename: ${e.message}") }
            // onRenamed receives the quoted id and whether the server answered 200 with ok true.
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onRenamed(${JSONObject.quote(id)},$ok)")
        }.start()
    }

    /** Отправить сообщение по заявке id. */
    fun message(activity: MainActivity, author: String, id: String, text: String) {
        Thread {
            var ok = false
            try {
                val form = "action=message&author=" + URLEncoder.encode(author, "UTF-8") +
                    "&id=" + URLEncoder.encode(id, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8")
                // The response is named body here because the parameter text already holds the
                // message.
                val (code, body) = http("POST", "action=message&author=" + URLEncoder.encode(author, "UTF-8"), form)
                ok = code == 200 && JSONObject(body).optBoolean("ok", false)
            } catch (e: Exception) { Log.w(TAG, "admin message: ${e.message}") }
            // onMessaged gets only the id and the boolean; the message text is not echoed back.
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onMessaged(${JSONObject.quote(id)},$ok)")
        }.start()
    }

    /** Ответить по заявке id. */
    fun answer(activity: MainActivity, author: String, id: String, text: String) {
        Thread {
            var ok = false
            try {
                val form = "action=answer&author=" + URLEncoder.encode(author, "UTF-8") +
                    "&id=" + URLEncoder.encode(id, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8")
                // Same request shape as message, differing only in the action name.
                val (code, body) = http("POST", "action=answer&author=" + URLEncoder.encode(author, "UTF-8"), form)
                ok = code == 200 && JSONObject(body).optBoolean("ok", false)
            } catch (e: Exception) { Log.w(TAG, "admin answer: ${e.message}") }
            // The result goes to onAnswered as the quoted id and a boolean.
            activity.evalJs("window.NB_ADMIN&&NB_ADMIN.onAnswered(${JSONObject.quote(id)},$ok)")
        }.start()
    }
}
