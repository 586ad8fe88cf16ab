/*
 * Dismiss handler for the order-confirm dialog. Unless the shared confirmed flag is set, it logs
 * an abandon event and cancels the pending order by tradeNo.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import com.github.kr328.clash.util.Analytics
import kotlin.jvm.internal.Ref

/**
 * 订单确认弹窗未确认支付即关闭 → 后台取消该未完成订单.
 */
internal class ShopActivityConfirmDismissListener(
    private val confirmed: Ref.BooleanRef,
    private val activity: ShopActivity,
    private val authData: String,
    private val tradeNo: String,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        // ShopActivityConfirmPayListener sets this flag before dismissing, so an order being paid
        // is not cancelled here.
        if (!confirmed.element) {
            Analytics.event("商城", "放弃支付", null)
            activity.cancelPendingOrder(authData, tradeNo)
        }
    }
}
