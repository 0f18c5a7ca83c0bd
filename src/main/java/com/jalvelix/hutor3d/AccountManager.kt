/*
 * Keeps the player's account id and login in a private preference store and talks to the account
 * server on background threads. Each of login, register and who sends one request, may update the
 * stored pair, and then hands a result to a JavaScript callback on the activity. That result is
 * the raw response text, or a fixed network-error JSON if anything throws. who does nothing until
 * an id is stored, and logout clears it.
 */
package com.jalvelix.hutor3d

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Аккаунт игрока: логин + пароль, проверка на сервере.
 * Текущие id и логин хранятся в SharedPreferences.
 */
object AccountManager {

    private const val TAG = "AccountManager"
    private const val PREFS = "account"
    private const val KEY_ID = "acc_id"
    private const val KEY_LOGIN = "acc_login"
    /**
     * Connect and read limits in milliseconds. A stalled server makes http throw, and the callers
     * turn that into the "network" error.
     */
    private const val CONNECT_TIMEOUT_MS = 8000
    private const val READ_TIMEOUT_MS = 12000

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both getters return an empty string when nothing is stored, and who treats an empty id as
     * logged out.
     */
    fun accountId(ctx: Context): String = prefs(ctx).getString(KEY_ID, "") ?: ""
    fun accountLogin(ctx: Context): String = prefs(ctx).getString(KEY_LOGIN, "") ?: ""

    private fun store(ctx: Context, id: String, login: String) {
        // apply makes the values visible to later reads in this process at once and writes them to
        // disk asynchronously.
        prefs(ctx).edit().putString(KEY_ID, id).putString(KEY_LOGIN, login).apply()
    }

    /** Выйти: стереть сохранённые id и логин. */
    fun logout(ctx: Context) {
        prefs(ctx).edit().remove(KEY_ID).remove(KEY_LOGIN).apply()
    }

    /**
     * Percent-encodes each form value in UTF-8 so that characters such as & or = in a login or
     * password cannot split the form body.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Sends one request and returns the status code with the body. The query is appended to the
     * base URL as given, so callers must include the leading question mark. For a non-2xx status
     * the error stream is read instead, and a missing stream gives an empty string. Exceptions are
     * not caught here.
     */
    private fun http(method: String, query: String, body: String?): Pair<Int, String> {
        val conn = URL(BuildConfig.ACCOUNT_URL + query).openConnection() as HttpURLConnection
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

    /** Вход: при ok сохраняем id и логин, ответ сервера уходит в JS. */
    fun login(activity: MainActivity, login: String, pass: String) {
        Thread {
            val text = try {
                // The status code is ignored and the body is parsed as JSON whatever it is. A
                // non-JSON body throws, so the page gets the network error instead.
                val (_, out) = http("POST", "",
                    "action=login&login=${enc(login)}&pass=${enc(pass)}")
                val js = JSONObject(out)
                if (js.optBoolean("ok", false)) {
                    // Only an explicit ok true stores anything. If the server leaves out the
                    // login, the typed one is kept.
                    store(activity, js.optString("id", ""), js.optString("login", login))
                }
                out
            } catch (e: Exception) {
                Log.w(TAG, "login: ${e.message}")
                "{\"ok\":false,\"error\":\"network\"}"
            }
            // quote turns the response into an escaped string literal, so the JS side receives the
            // JSON as one string argument. The window.NB_ACC guard skips the call when that object
            // is absent.
            activity.evalJs("window.NB_ACC&&NB_ACC.onLogin(${JSONObject.quote(text)})")
        }.start()
    }

    /** Заявка на регистрацию; ответ сервера уходит в JS. */
    fun register(activity: MainActivity, login: String, pass: String, note: String) {
        Thread {
            val text = try {
                val (_, out) = http("POST", "",
                    "action=register&login=${enc(login)}&pass=${enc(pass)}&note=${enc(note)}")
                // The body is passed on unparsed, so any server text, JSON or not, reaches
                // onRegister.
                out
            } catch (e: Exception) {
                Log.w(TAG, "register: ${e.message}")
                "{\"ok\":false,\"error\":\"network\"}"
            }
            activity.evalJs("window.NB_ACC&&NB_ACC.onRegister(${JSONObject.quote(text)})")
        }.start()
    }

    /** Проверка сохранённого аккаунта; при denied/wait/not_found — выход. */
    fun who(activity: MainActivity) {
        // Without a stored id no request is made and onWho is never called.
        val id = accountId(activity); if (id.isEmpty()) return
        Thread {
            val text = try {
                val (_, out) = http("GET", "?action=who&id=${enc(id)}", null)
                val js = JSONObject(out)
                if (!js.optBoolean("ok", false)) {
                    val err = js.optString("error", "")
                    // Only these three errors clear the stored account. Any other error, including
                    // a network failure, keeps it.
                    if (err == "denied" || err == "wait" || err == "not_found") logout(activity)
                }
                out
            } catch (e: Exception) {
                Log.w(TAG, "who: ${e.message}")
                "{\"ok\":false,\"error\":\"network\"}"
            }
            activity.evalJs("window.NB_ACC&&NB_ACC.onWho(${JSONObject.quote(text)})")
        }.start()
    }
}
