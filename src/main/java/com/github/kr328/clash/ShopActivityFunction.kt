/*
 * Implements a no-argument Kotlin function whose kind picks one of two callbacks, casting its
 * untyped values per branch. Kind 0 shows the promo float inside a given container; kind 1 closes
 * a dialog held by reference and opens the orders screen. Any other kind does nothing and returns
 * null.
 */
package com.github.kr328.clash

import android.content.Intent
import android.widget.FrameLayout
import com.github.kr328.clash.util.Analytics
import kotlin.jvm.internal.Ref

// Several unrelated callbacks sharing one class; kind selects the body.
internal class ShopActivityFunction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Function0<Any?> {
    /**
     * Puts the activity first and the dialog reference second, matching the casts in branch 1.
     */
    constructor(dialogRef: Ref.ObjectRef<android.app.AlertDialog>, activity: ShopActivity, shopActivity: ShopActivity) : this(activity, dialogRef, shopActivity, 1)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val activity = first as ShopActivity
                // The second value must be the FrameLayout container and the third the String that
                // showPromoFloat receives.
                if (activity.upgradeMode && activity.promoBanner == null) {
                    activity.showPromoFloat(second as FrameLayout, third as String, true)
                }
                Unit
            }
            // The reference must already hold a dialog, or the non-null assertion throws; the
            // third value serves as the Intent's context.
            1 -> {
                (second as Ref.ObjectRef<android.app.AlertDialog>).element!!.dismiss()
                Analytics.event("商城", "查看订单", null)
                (first as ShopActivity).startActivity(Intent(third as ShopActivity, OrdersActivity::class.java))
                Unit
            }
            else -> null
        }
    }
}
