package com.github.kr328.clash

import android.view.View

internal class ShopActivityLambda24(
    private val classId: Int,
    private val function: () -> Any?,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Every classId, known or not, runs the same function; the id changes nothing.
        when (classId) {
            0 -> {
                function()
            }
            1 -> {
                function()
            }
            2 -> {
                function()
            }
            else -> function()
        }
    }
}
