@file:JvmName("UIKt")

package com.github.kr328.clash.common.compat

import android.graphics.Color
import android.view.Window
import androidx.core.view.WindowCompat

/** Lets the content draw under transparent status and navigation bars. */
fun Window.setSystemBarsTranslucentCompat() {
    WindowCompat.setDecorFitsSystemWindows(this, false)
    // Decor fitting is off, so the content itself must handle the system bar insets.
    statusBarColor = Color.TRANSPARENT
    navigationBarColor = Color.TRANSPARENT
}
