/*
 * Fetches an order's detail on an IO thread, and any exception becomes null, so callers test for
 * null instead of catching.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 订单详情 Task
 */
class OrderDetailTask(
    private val authData: String,
    private val tradeNo: String,
) {
    suspend fun run() =
        runCatching {
                    withContext(Dispatchers.IO) {
                        Updater.getOrderDetail(authData, tradeNo)
                    }
                }
                .getOrNull()
}
