package com.jalvelix.hutor3d

import android.webkit.JavascriptInterface

/**
 * Мост фронта к менеджерам: window.NB.<метод>(…). Аргументы — строки, как их передаёт страница;
 * ответы менеджеры возвращают во фронт через MainActivity.evalJs.
 */
class NbBridge(private val activity: MainActivity) {

    /** Автор для админки — тот же, что уходит с опросом сообщений. */
    private fun author() = SuggestionManager.authorId(activity)

    @JavascriptInterface fun login(login: String, pass: String) = AccountManager.login(activity, login, pass)
    @JavascriptInterface fun register(login: String, pass: String, note: String) =
        AccountManager.register(activity, login, pass, note)
    @JavascriptInterface fun who() = AccountManager.who(activity)
    @JavascriptInterface fun logout() = AccountManager.logout(activity)
    @JavascriptInterface fun accountId(): String = AccountManager.accountId(activity)
    @JavascriptInterface fun accountLogin(): String = AccountManager.accountLogin(activity)

    @JavascriptInterface fun adminCheck() = AdminManager.check(activity, author())
    @JavascriptInterface fun adminList() = AdminManager.list(activity, author())
    @JavascriptInterface fun adminPlayers() = AdminManager.players(activity, author())
    @JavascriptInterface fun adminAccounts() = AdminManager.accounts(activity, author())
    @JavascriptInterface fun adminAccSet(key: String, st: String) = AdminManager.accSet(activity, author(), key, st)
    @JavascriptInterface fun adminAccDel(key: String) = AdminManager.accDel(activity, author(), key)
    @JavascriptInterface fun adminRename(id: String, name: String) = AdminManager.rename(activity, author(), id, name)
    @JavascriptInterface fun adminMessage(id: String, text: String) = AdminManager.message(activity, author(), id, text)
    @JavascriptInterface fun adminAnswer(id: String, text: String) = AdminManager.answer(activity, author(), id, text)

    @JavascriptInterface fun checkMessages() = MessageManager.check(activity, author())
    @JavascriptInterface fun presence(body: String) = PresenceManager.send(activity, body)
    @JavascriptInterface fun suggest(text: String, shot: String) =
        SuggestionManager.send(activity, text, shot.ifEmpty { null })
    @JavascriptInterface fun httpDebug(url: String, body: String) = DebugHttp.call(activity, url, body)
}
