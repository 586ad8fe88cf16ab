@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.github.kr328.clash

import android.content.Intent
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.util.ApplicationObserver
import com.github.metacubex.clash.alpha.R
import kotlinx.serialization.json.JsonArraySerializer
import kotlinx.serialization.json.JsonLiteralSerializer
import kotlinx.serialization.json.JsonNullSerializer
import kotlinx.serialization.json.JsonObjectSerializer
import kotlinx.serialization.json.JsonPrimitiveSerializer
import kotlin.text.Regex

private class ShopActivityLambda7(private val classId: Int) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            // 服务端错误信息 → 本地文案的匹配规则
            0 -> {
                // Rules are listed in order. The balance rule maps to null instead of a string
                // resource. The patterns are case-sensitive, so "Insufficient balance" does not
                // match the first rule.
                listOf(
                    Regex("余额不足|insufficient.*balance|balance.*(not\\s*enough|insufficient)") to null,
                    Regex("credentials do not match|incorrect email or password") to R.string.v2b_err_credentials,
                    Regex("already been taken|已被注册|该邮箱已") to R.string.v2b_err_email_taken,
                    Regex("unpaid|pending order|未支付|未付款|开通中|处理中") to R.string.v2b_err_pending_order, // 已有待支付的未完成订单
                    Regex("must be a valid email|邮箱格式|有效的邮箱") to R.string.v2b_err_email_invalid,
                    Regex("coupon.*(invalid|expired|not)|invalid.*coupon|优惠码?(无效|不存在|已过期|已用)") to R.string.shop_coupon_invalid, // 无效优惠码
                )
            }
            // Ids 1 to 5 return enum serializers.
            1 -> ConfigurationOverride.DnsEnhancedMode.serializer()
            2 -> ConfigurationOverride.FilterMode.serializer()
            3 -> ConfigurationOverride.FindProcessMode.serializer()
            4 -> LogMessage.Level.serializer()
            5 -> TunnelState.Mode.serializer()
            // 结束所有已创建的 Activity, 再打开 AppCrashedActivity
            6 -> {
                // Every created activity is finished first, so the crash screen opens on an empty
                // stack.
                for (activity in ApplicationObserver._createdActivities) {
                    activity.finish() // 清掉活动栈
                }
                val i =
                    AppCrashedActivity::class
                        .intent
                        .run {
                            // NEW_TASK is required because the start goes through the application
                            // context, not an activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                Global.application.startActivity(i)
            }
            // Ids 7 to 10 return JSON element descriptors. Any id above 10 falls through to the
            // array descriptor.
            7 -> JsonPrimitiveSerializer.descriptor
            8 -> JsonNullSerializer.descriptor
            9 -> JsonLiteralSerializer.descriptor
            10 -> JsonObjectSerializer.descriptor
            else -> JsonArraySerializer.descriptor
        }
}
