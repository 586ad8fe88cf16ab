package com.github.kr328.clash

import android.widget.LinearLayout
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.github.kr328.clash.util.V2BoardApi
import kotlin.jvm.internal.Ref

/**
 * Any failure from the coupon lookup, including a network error, yields null, so callers treat
 * errors the same as an invalid coupon.
 */
private suspend fun checkCouponInBackground(plan: ShopActivity.Plan, authData: String, presetCoupon: String): V2BoardApi.Coupon? = withContext(Dispatchers.IO) {
    runCatching {
        Updater.checkCoupon(plan.id, authData, presetCoupon)
    }.getOrNull()
}

private suspend fun ShopActivity.updateEstimate(
    appliedCoupon: Ref.ObjectRef<V2BoardApi.Coupon?>, presetCoupon: String, authData: String, plan: ShopActivity.Plan,
    estimateBox: LinearLayout, period: ShopActivity.PlanPeriod, activity: ShopActivity
) {
    // The result is written into the shared ref before rendering, so later readers see the same
    // coupon the estimate was drawn with.
    appliedCoupon.element = checkCouponInBackground(plan, authData, presetCoupon)
    if (appliedCoupon.element != null) Analytics.event("商城", "应用优惠码-$presetCoupon")
    renderEstimate(estimateBox, period, appliedCoupon, this, activity)
}

// SKELETON
private fun ShopActivity.renderEstimate(estimateBox: LinearLayout, period: ShopActivity.PlanPeriod, appliedCoupon: Ref.ObjectRef<V2BoardApi.Coupon?>, scope: ShopActivity, activity: ShopActivity): Unit = TODO()
