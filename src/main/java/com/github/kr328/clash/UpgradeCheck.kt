/*
 * Combines a coupon check against the first plan with the order history into whether an upgrade is
 * allowed, the credit and the coupon.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.kr328.clash.util.fromOrders

/**
 * 查询升级券与订单信息，失败时返回 null
 */
internal suspend fun fetchUpgradeInfo(
    authData: String,
    allPlans: List<ShopActivity.Plan>,
): Triple<Boolean, Int, V2BoardApi.Coupon?>? {
    // Any error, including first() throwing on an empty plan list, gives null.
    return try {
        val coupon = Updater.checkCoupon(allPlans.first().id, authData, "2026CLASHJP")
        val orders = fromOrders(Updater.fetchOrders(authData))
        Triple(!orders.cooling, orders.credit, coupon)
    } catch (_: Throwable) {
        null
    }
}
