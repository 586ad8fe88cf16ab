/*
 * Gives the account server's answers typed shapes and adds a password change sent through
 * Updater.post with the session's authData. ApiException keeps the HTTP status apart from the
 * message, so callers can branch on the code.
 */
package com.github.kr328.clash.util

import org.json.JSONObject

/** The account server's error and result types, and the calls that Updater does not hold. */
object V2BoardApi {
    /** A non-2xx answer: code is the HTTP status (0 for an error raised by the app itself). */
    class ApiException(val code: Int, message: String) : Exception(message)

    data class AuthResult(
        val authData: String,
        val subscribeUrl: String,
        val email: String,
    )

    data class UserInfo(
        val email: String,
        val balance: Int,
        val trafficUsed: Long,
        val transferTotal: Long,
        val expiredAt: Long?,
        val planId: Int?,
        val resetDay: Int?,
    )

    data class PaymentMethod(val id: Int, val name: String)

    data class OrderDetail(
        val tradeNo: String,
        val totalAmount: Int,
        val discountAmount: Int,
        val surplusAmount: Int,
        val balanceAmount: Int,
    )

    data class CheckoutResult(val type: Int, val data: String)

    /**
     * status runs 0 pending, 1 processing, 2 cancelled, 3 completed, 4 credited, as the order
     * screen labels it; fromOrders takes its credit from the newest status-3 order.
     */
    data class Order(
        val tradeNo: String,
        val planName: String,
        val period: String,
        val totalAmount: Int,
        val status: Int,
        val createdAt: Long,
        val paidAt: Long,
        val balanceAmount: Int,
        val surplusAmount: Int,
        val refundAmount: Int,
    )

    data class Coupon(
        val id: Int,
        val type: Int,
        val value: Int,
        val code: String,
        val name: String,
    )

    /**
     * The answer body is ignored, so a caller learns of a refused change only through an
     * exception.
     */
    @Throws(ApiException::class)
    fun changePassword(authData: String, oldPassword: String, newPassword: String) {
        val body = JSONObject()
            .put("old_password", oldPassword)
            .put("new_password", newPassword)
        Updater.post(Updater.API_ROOT + "/user/changePassword", body, authData)
    }
}
