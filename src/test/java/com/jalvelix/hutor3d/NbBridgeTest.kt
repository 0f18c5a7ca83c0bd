package com.jalvelix.hutor3d

import android.content.Context
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Каждый вызов моста — как со страницы; сервер — подделка на app.host. */
@RunWith(RobolectricTestRunner::class)
class NbBridgeTest {

    companion object {
        /** Дошедшие запросы: "METHOD /путь?query тело". */
        val requests = LinkedBlockingQueue<String>()
        @Volatile var code = 200
        @Volatile var reply = "{\"ok\":true}"
        private lateinit var server: HttpServer

        @JvmStatic @BeforeClass fun start() {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", URL(System.getProperty("app.host")).port), 0)
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                requests.add("${ex.requestMethod} ${ex.requestURI} $body".trim())
                val out = reply.toByteArray()
                ex.sendResponseHeaders(code, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            server.start()
        }

        @JvmStatic @AfterClass fun stop() = server.stop(0)

        private fun q(s: String) = JSONObject.quote(s)
    }

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var view: WebView
    private lateinit var bridge: NbBridge
    private val author get() = SuggestionManager.authorId(controller.get())

    @Before fun setUp() {
        requests.clear(); code = 200; reply = "{\"ok\":true}"
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        view = shadowOf(controller.get()).contentView as WebView
        bridge = shadowOf(view).getJavascriptInterface("NB") as NbBridge
    }

    /** Вызывает мост, как страница, и ждёт ответный скрипт (null — не вернулся). */
    private fun call(waitMs: Int = 5000, block: NbBridge.() -> Unit) = awaitScript(view, waitMs) { bridge.block() }

    private fun request() = requests.poll(5, TimeUnit.SECONDS)

    private fun loggedIn() {
        reply = "{\"ok\":true,\"id\":\"7\",\"login\":\"ann\"}"
        call { login("ann", "pw 1") }
        requests.clear()
    }

    @Test fun login() {
        reply = "{\"ok\":true,\"id\":\"7\",\"login\":\"ann\"}"
        assertEquals("window.NB_ACC&&NB_ACC.onLogin(${q(reply)})", call { login("ann", "pw 1") })
        assertEquals("POST /apk/account.php action=login&login=ann&pass=pw+1", request())
        assertEquals("7", bridge.accountId())
        assertEquals("ann", bridge.accountLogin())
    }

    @Test fun register() {
        assertEquals("window.NB_ACC&&NB_ACC.onRegister(${q(reply)})", call { register("bob", "pw", "from Kyiv") })
        assertEquals("POST /apk/account.php action=register&login=bob&pass=pw&note=from+Kyiv", request())
    }

    @Test fun who() {
        loggedIn()
        reply = "{\"ok\":true,\"id\":\"7\",\"login\":\"ann\",\"status\":\"ok\"}"
        assertEquals("window.NB_ACC&&NB_ACC.onWho(${q(reply)})", call { who() })
        assertEquals("GET /apk/account.php?action=who&id=7", request())
    }

    @Test fun loginAndWhoRules() {
        reply = "{\"ok\":false,\"error\":\"bad_pass\",\"id\":\"9\"}"
        call { login("ann", "bad") }
        assertEquals("", bridge.accountId())
        reply = "not json"
        assertEquals("window.NB_ACC&&NB_ACC.onLogin(${q("{\"ok\":false,\"error\":\"network\"}")})",
            call { login("ann", "pw") })
        requests.clear()
        assertNull(call(500) { who() })
        assertNull(requests.poll())
        loggedIn()
        reply = "{\"ok\":false,\"error\":\"denied\"}"
        call { who() }
        assertEquals("", bridge.accountId())
    }

    @Test fun adminCheck() {
        assertEquals("window.NB_ADMIN&&NB_ADMIN.enable()", call { adminCheck() })
        assertEquals("GET /apk/admin_feedback.php?action=ping&author=$author", request())
        code = 403
        assertNull(call(1000) { adminCheck() })
        assertEquals("GET /apk/admin_feedback.php?action=ping&author=$author", request())
        assertNull(requests.poll())
    }

    @Test fun adminViews() {
        reply = "{\"ok\":true,\"items\":[]}"
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onList(${q(reply)})", call { adminList() })
        assertEquals("GET /apk/admin_feedback.php?action=list&author=$author", request())
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onPlayers(${q(reply)})", call { adminPlayers() })
        assertEquals("GET /apk/admin_feedback.php?action=players&author=$author", request())
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onAccounts(${q(reply)})", call { adminAccounts() })
        assertEquals("GET /apk/admin_feedback.php?action=accounts&author=$author", request())
        code = 500
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onList(${q("{\"ok\":false,\"error\":\"http_500\"}")})",
            call { adminList() })
    }

    @Test fun adminAccountStatusAndDeletion() {
        val url = "POST /apk/admin_feedback.php?action=%s&author=$author action=%1\$s&author=$author"
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onAccSet(\"k1\",true)", call { adminAccSet("k1", "ok") })
        assertEquals(url.format("acc_set") + "&key=k1&st=ok", request())
        reply = "{\"ok\":false,\"error\":\"not_found\"}"
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onAccSet(\"k2\",false)", call { adminAccDel("k2") })
        assertEquals(url.format("acc_del") + "&key=k2", request())
    }

    @Test fun adminRename() {
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onRenamed(\"5\",true)", call { adminRename("5", "Ann K") })
        assertEquals("POST /apk/admin_feedback.php?action=rename&author=$author " +
            "action=rename&author=$author&id=5&name=Ann+K", request())
    }

    @Test fun adminMessageAndAnswer() {
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onMessaged(\"5\",true)", call { adminMessage("5", "hi!") })
        assertEquals("POST /apk/admin_feedback.php?action=message&author=$author " +
            "action=message&author=$author&id=5&text=hi%21", request())
        assertEquals("window.NB_ADMIN&&NB_ADMIN.onAnswered(\"5\",true)", call { adminAnswer("5", "done") })
        assertEquals("POST /apk/admin_feedback.php?action=answer&author=$author " +
            "action=answer&author=$author&id=5&text=done", request())
    }

    @Test fun incomingMessages() {
        reply = "{\"ok\":true,\"messages\":[\"hello\"]}"
        assertEquals("window.NB_MSG&&NB_MSG.onList(${q(reply)})", call { checkMessages() })
        val got = request()
        assertTrue(got, got.matches(Regex(
            "GET /apk/messages\\.php\\?author=$author&play=\\d+&since=\\d{4}-\\d\\d-\\d\\dT.+&device=.+&v=3\\.0\\.81")))
    }

    @Test fun pauseAddsPlayTimeAndPollsSilently() {
        Thread.sleep(1100)
        assertNull(call(1000) { controller.pause() })
        val play = Regex("GET /apk/messages\\.php\\?author=$author&play=(\\d+)&.*").matchEntire(request())!!.groupValues[1]
        assertTrue(play.toLong() >= 1)
        assertEquals(play.toLong(), controller.get().getSharedPreferences("play_stats", Context.MODE_PRIVATE).getLong("play", 0))
    }

    @Test fun presence() {
        reply = "{\"ok\":true,\"online\":1}"
        assertEquals("window.NB_PRESENCE&&NB_PRESENCE(${q(reply)})", call { presence("author=a1&scene=menu") })
        assertEquals("POST /apk/presence.php author=a1&scene=menu", request())
    }

    @Test fun suggestion() {
        assertEquals("window.NB_SUGGEST_DONE&&window.NB_SUGGEST_DONE(true)", call { suggest(" Faster boats ", "") })
        val got = request()
        assertTrue(got, got.matches(Regex(
            "POST /apk/submit_feedback\\.php text=Faster\\+boats&version=3\\.0\\.81&author=$author&device=[^&]+")))
        assertNull(call(500) { suggest("  ", "") })
        assertNull(requests.poll())
    }

    @Test fun httpDebug() {
        val host = System.getProperty("app.host")
        assertEquals("window.NB_HTTP_DEBUG&&NB_HTTP_DEBUG(${q("200 $reply")})", call { httpDebug("$host/ping", "") })
        assertEquals("GET /ping", request())
        code = 404
        assertEquals("window.NB_HTTP_DEBUG&&NB_HTTP_DEBUG(${q("404 $reply")})", call { httpDebug("$host/x", "a=1") })
        assertEquals("POST /x a=1", request())
        assertTrue(call { httpDebug("http://127.0.0.1:1/", "") }!!.startsWith("window.NB_HTTP_DEBUG&&NB_HTTP_DEBUG(\"ERR "))
    }
}
