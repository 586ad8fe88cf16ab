/*
 * Refetches user info on the IO dispatcher after a payment, then reloads plans, and swallows any
 * failure in either step.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShopActivity.handlePaymentComplete(authData: String) {
    val updated = withContext(Dispatchers.IO) {
        try { Updater.getUserInfo(authData) } catch (_: Throwable) { null }
    }
    // This is assigned even when the fetch failed, which leaves userInfo null.
    userInfo = updated
    
    // Refresh plans
    try {
        loadPlans()
    } catch (_: Throwable) {}
}
