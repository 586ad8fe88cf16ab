/*
 * Deferred call to ShopActivity.buildLinePickerSwitchTo with the given value. classId 0 passes
 * false as the last argument, and any other id passes true.
 */
package com.github.kr328.clash

internal class ShopActivityLineSwitch(
    private val value: Boolean,
    private val activity: ShopActivity,
    private val classId: Int,
) : () -> Any? {
    override fun invoke() {
        when (classId) {
            0 -> ShopActivity.buildLinePickerSwitchTo(value, activity, false)
            else -> ShopActivity.buildLinePickerSwitchTo(value, activity, true)
        }
    }
}
