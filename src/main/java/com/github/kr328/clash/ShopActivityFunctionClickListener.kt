package com.github.kr328.clash

import android.view.View

internal class ShopActivityFunctionClickListener(
    private val function: () -> Any?,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The function runs on every click, and its result is dropped.
        function()
    }
}
