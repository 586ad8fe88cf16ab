/*
 * Runs an action on a view by kind: 0 makes it invisible, 1 focuses it, and any other kind asks
 * the input method manager to show the soft keyboard for it.
 */
package com.github.kr328.clash

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

class AiViewRunnable(private val view: View, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                view.visibility = View.INVISIBLE
            }

            1 -> {
                // Kind 1 chains to kind 2 on the same view, so the keyboard request runs 300 ms
                // after focus.
                view.requestFocus()
                // Open the keyboard a little after the focus change
                view.postDelayed(AiViewRunnable(view, 2), 300L)
            }

            else -> {
                val inputManager = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
                // If the input method service is unavailable, the keyboard request is skipped.
                inputManager?.showSoftInput(view, 0)
            }
        }
    }
}
