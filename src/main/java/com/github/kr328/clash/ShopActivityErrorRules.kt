/*
 * Maps raw server error messages to localized strings. ShopActivityErrorRules(0) yields an ordered
 * list of regex and string-resource pairs. localizeServerError returns the string of the first
 * regex found anywhere in the message, or the message itself.
 */
package com.github.kr328.clash

import android.content.Context
import com.github.metacubex.clash.alpha.R

internal class ShopActivityErrorRules(private val classId: Int) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            // 服务端错误信息 → 本地文案的匹配规则
            0 -> {
                // List order sets priority. The balance rule maps to null, so a balance message
                // stays in the server's own words even if a later rule would also match. The
                // patterns are case-sensitive as written.
                listOf(
                    Regex("余额不足|insufficient.*balance|balance.*(not\\s*enough|insufficient)") to null,
                    Regex("credentials do not match|incorrect email or password") to R.string.v2b_err_credentials,
                    Regex("already been taken|已被注册|该邮箱已") to R.string.v2b_err_email_taken,
                    Regex("unpaid|pending order|未支付|未付款|开通中|处理中") to R.string.v2b_err_pending_order, // 已有待支付的未完成订单
                    Regex("must be a valid email|邮箱格式|有效的邮箱") to R.string.v2b_err_email_invalid,
                    Regex("coupon.*(invalid|expired|not)|invalid.*coupon|优惠码?(无效|不存在|已过期|已用)") to R.string.shop_coupon_invalid, // 无效优惠码
                )
            }
            else -> null
        }
}

/** A server message through the rules above: the first match wins; a null resource keeps the text. */
internal fun localizeServerError(context: Context, message: String): String {
    @Suppress("UNCHECKED_CAST")
    val rules = ShopActivityErrorRules(0).invoke() as List<Pair<Regex, Int?>>
    val res = rules.firstOrNull { it.first.containsMatchIn(message) }?.second
    return if (res != null) context.getString(res) else message
}
