/*
 * Checks a fixed coupon against the plan off the main thread, caches the outcome, and shows the
 * promo float if the check passed.
 */
package com.github.kr328.clash

import android.widget.FrameLayout

import com.github.kr328.clash.util.Updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShopActivity.setupPromoBannerCheck(page: FrameLayout, authData: String, plan: ShopActivity.Plan) {
    val pass = withContext(Dispatchers.IO) {
        // The check counts as passed only when checkCoupon returns without throwing.
        try { Updater.checkCoupon(plan.id, authData, "Clash2026"); true }
        catch (_: Throwable) { false }
    }
    ShopActivity.promoResultCache["Clash2026"] = pass
    // The float is not shown again when a promoBanner already exists.
    if (pass && promoBanner == null) showPromoFloat(page, authData, false)
}
