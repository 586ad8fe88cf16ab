/*
 * Creates an order and retries once if the failure message points to an existing unpaid or
 * in-progress order. Before retrying, it cancels every order with status 0 and ignores errors from
 * the fetch and from each cancel. If any order has status 1, it throws an ApiException with a
 * localized message instead. Any other error is rethrown unchanged.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R

/**
 * 创建订单包装（含清理未支付订单 fallback）
 */
class TradeNoTask(
    private val activity: ShopActivity,
    private val authData: String,
    private val plan: ShopActivity.Plan,
    private val period: ShopActivity.PlanPeriod,
    private val couponCode: String?,
) {
    suspend fun run(): String {
        return try {
            ShopActivity.doOrder(authData, plan, period.key, couponCode)
        } catch (e: Exception) {
            // The message is lowercased so English keywords match in any case. For example,
            // "Unpaid order exists" matches "unpaid", while a null message becomes "" and is
            // rethrown.
            val msg = e.message?.lowercase() ?: ""
            if (msg.contains("unpaid") || msg.contains("pending") ||
                msg.contains("未支付") || msg.contains("未付款") ||
                msg.contains("开通中") || msg.contains("处理中")) {
                // 有未支付/待处理订单，尝试清理后重新创建
                val pendingOrders = runCatching {
                    // A failed fetch gives an empty list, so nothing is cancelled and the retry
                    // simply runs, with its own exception propagating.
                    Updater.fetchOrders(authData)
                }.getOrDefault(emptyList())
                // 先取消所有 pending 订单（status=0）
                val pendingTradeNos = pendingOrders.filter { order -> order.status == 0 }.map { it.tradeNo }
                pendingTradeNos.forEach { pendingTradeNo ->
                    runCatching {
                        Updater.cancelOrder(authData, pendingTradeNo)
                    }
                }
                // 如果有处理中订单（status=1），仍无法创建
                if (pendingOrders.any { order -> order.status == 1 }) {
                    throw V2BoardApi.ApiException(0, activity.getString(R.string.shop_processing_order))
                }
                ShopActivity.doOrder(authData, plan, period.key, couponCode)
            } else {
                throw e
            }
        }
    }}
