package com.jalvelix.hutor3d

import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlin.system.exitProcess
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Запуск приложения здесь: MainActivity под Robolectric вместо устройства, а вместо JavaScript
 * страницы — строки со стандартного ввода, как их пишет страница: login("ann","pw1").
 * Печатает, что вернул метод моста NB, и скрипт, который приложение вернуло во фронт.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = shadowOf(activity).contentView as WebView
        val web = shadowOf(view)
        val bridge = web.getJavascriptInterface("NB")
        println("${activity.title}: ${web.lastLoadedUrl}, server ${System.getProperty("app.host")}")
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val call = Regex("""\s*(\w+)\((.*)\)\s*""").matchEntire(line)
            val args = call?.let { c -> JSONArray("[${c.groupValues[2]}]").let { a -> List(a.length()) { a.get(it).toString() } } }
            val method = bridge.javaClass.methods.find {
                it.name == call?.groupValues?.get(1) && it.parameterCount == args?.size &&
                    it.isAnnotationPresent(JavascriptInterface::class.java)
            }
            if (method == null) { println("unknown call: ${line.trim()}"); return@forEachLine }
            awaitScript(view, 3000) {
                val result = method.invoke(bridge, *args!!.toTypedArray())
                if (method.returnType != Void.TYPE) println(result)
            }?.let(::println)
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

private const val NONE = "-"

/**
 * Делает вызов и ждёт скрипт, который приложение вернёт во фронт (null — не вернуло за waitMs):
 * менеджеры отвечают из своих потоков через главный поток.
 */
fun awaitScript(view: WebView, waitMs: Int, call: () -> Unit): String? {
    val web = shadowOf(view)
    view.evaluateJavascript(NONE, null)
    call()
    repeat(waitMs / 20) {
        shadowOf(Looper.getMainLooper()).idle()
        if (web.lastEvaluatedJavascript != NONE) return web.lastEvaluatedJavascript
        Thread.sleep(20)
    }
    return null
}
