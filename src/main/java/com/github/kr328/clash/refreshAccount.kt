/*
 * Refreshes user info, schedules an account sync, then redraws the content and the account menu.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.AccountProfileHelper
import com.github.kr328.clash.util.Updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShopActivity.refreshAccount(authData: String) {
    val fresh = withContext(Dispatchers.IO) {
        try { Updater.getUserInfo(authData) } catch (_: Throwable) { null }
    }
    // A failed fetch keeps the previous userInfo instead of clearing it.
    if (fresh != null) {
        userInfo = fresh
    }
    AccountProfileHelper.scheduleSync(this, authData, false)
    renderContent(plans)
    showAccountMenu(true)
}
