package com.github.kr328.clash.util

import android.content.Context
import com.github.kr328.clash.common.Global

/** Whether the account has a plan, mirrored in memory from prefs shop_state/has_plan. */
object ShopState {
    @Volatile
    var hasPlan: Boolean = false

    /**
     * Copies the stored flag into hasPlan; a missing key reads as false.
     */
    fun notifyStateChanged() {
        hasPlan = Global.application
            .getSharedPreferences("shop_state", Context.MODE_PRIVATE)
            .getBoolean("has_plan", false)
    }
}
