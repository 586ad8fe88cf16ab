/*
 * Builds the purchase dialog for one plan period and keeps its price estimate in step with a
 * coupon code. A shared Ref holds the coupon the server accepted. updateEstimate writes it after a
 * background check, and renderEstimate reads it to redraw the lines, so the estimate and the pay
 * button see the same coupon. Coupon checks run in the activity's lifecycleScope and are cancelled
 * with it.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.ShopPremium
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.github.kr328.clash.util.V2BoardApi
import kotlin.jvm.internal.Ref

/**
 * Any exception from the server check becomes null, which callers treat as no coupon.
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
    // A rejected code also clears an earlier accepted coupon, because the result overwrites the
    // Ref.
    appliedCoupon.element = checkCouponInBackground(plan, authData, presetCoupon)
    if (appliedCoupon.element != null) Analytics.event("商城", "应用优惠码-$presetCoupon")
    renderEstimate(estimateBox, period, appliedCoupon, this, activity)
}

// Purchase dialog: the chosen period, a coupon field checked against the server,
// the estimate, the payment methods; pay hands over to handlePay.
fun ShopActivity.showPurchaseDialog(authData: String, plan: ShopActivity.Plan, periodField: String, methods: List<V2BoardApi.PaymentMethod>, coupon: String? = null) {
    // "reset_price" builds its own period priced from resetPriceCents, or 0 if that is absent. An
    // unknown key falls back to the plan's first period, and first() throws if periods is empty.
    val period = if (periodField == "reset_price") ShopActivity.PlanPeriod(periodField, getString(R.string.buy_reset_package), plan.resetPriceCents ?: 0)
        else plan.periods.firstOrNull { it.key == periodField } ?: plan.periods.first()
    // Prefers the string resource from the periodOptions entry whose field matches the key, else
    // the period's own label.
    val periodLabel = if (periodField == "reset_price") period.label
        else periodOptions.firstOrNull { it.field == period.key }?.let { getString(it.labelRes) } ?: period.label
    val appliedCoupon = Ref.ObjectRef<V2BoardApi.Coupon?>()
    val box = layoutInflater.inflate(R.layout.dialog_purchase, null)
    box.findViewById<TextView>(R.id.text_period).text = getString(R.string.buy_period_line, periodLabel, ShopPremium.fmtYuan(period.cents))
    val couponInput = box.findViewById<EditText>(R.id.edit_coupon)
    if (coupon != null) couponInput.setText(coupon)
    val estimateBox = box.findViewById<LinearLayout>(R.id.estimate_box)
    box.findViewById<View>(R.id.btn_apply_coupon).setOnClickListener {
        // The code is read when Apply is tapped, so edits made after the dialog opened are used.
        val code = couponInput.text.toString().trim()
        lifecycleScope.launch {
            updateEstimate(appliedCoupon, code, authData, plan, estimateBox, period, this@showPurchaseDialog)
            if (appliedCoupon.element == null) showToast(getString(R.string.shop_coupon_invalid), false)
        }
    }
    val methodGroup = box.findViewById<RadioGroup>(R.id.group_methods)
    methods.forEachIndexed { index, method ->
        methodGroup.addView(RadioButton(this).apply {
            id = View.generateViewId()
            text = method.name
            tag = method.id
            // The first method starts checked, so a radio button is selected when pay is pressed.
            // The method id travels in the tag.
            isChecked = index == 0
        })
    }
    // The estimate shows at once; a preset coupon is checked first.
    if (coupon != null) lifecycleScope.launch { updateEstimate(appliedCoupon, coupon, authData, plan, estimateBox, period, this@showPurchaseDialog) }
    else renderEstimate(estimateBox, period, appliedCoupon, this, this)
    AlertDialog.Builder(this)
        .setTitle(plan.name)
        .setView(box)
        .setPositiveButton(R.string.buy_pay) { _, _ ->
            val methodId = methodGroup.findViewById<RadioButton>(methodGroup.checkedRadioButtonId).tag as Int
            lifecycleScope.launch {
                // The coupon is read at tap time, so a check still in flight is not awaited and
                // its coupon is not used.
                handlePay(this@showPurchaseDialog, period, appliedCoupon.element, plan, authData, methodId, appliedCoupon.element?.code)
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

// Discount (coupon), balance used and the amount to pay for the period, in yuan.
private fun ShopActivity.renderEstimate(estimateBox: LinearLayout, period: ShopActivity.PlanPeriod, appliedCoupon: Ref.ObjectRef<V2BoardApi.Coupon?>, scope: ShopActivity, activity: ShopActivity) {
    // Clears the old lines so each redraw replaces the estimate instead of appending to it.
    estimateBox.removeAllViews()
    val coupon = appliedCoupon.element
    val afterDiscount = if (coupon != null) ShopPremium.couponApply(period.cents, coupon) else period.cents
    // Balance is capped to the discounted price. For example, 3000 cents after discount with a
    // balance of 5000 uses 3000 and leaves 0 to pay, while a missing balance uses 0.
    val balanceUsed = (userInfo?.balance ?: 0).coerceIn(0, afterDiscount)
    val lines = mutableListOf<String>()
    if (coupon != null) lines += getString(R.string.buy_discount, ShopPremium.fmtYuan(period.cents - afterDiscount))
    if (balanceUsed > 0) lines += getString(R.string.buy_balance_used, ShopPremium.fmtYuan(balanceUsed))
    lines += getString(R.string.buy_amount_to_pay, ShopPremium.fmtYuan(afterDiscount - balanceUsed))
    for (line in lines) estimateBox.addView(TextView(activity).apply { text = line })
}
