/*
 * Rebuilds its children from nodes and expanded on each renderGrid call, one horizontal row per
 * COLUMNS names, each name a rounded single-line chip that is cut off with an ellipsis at the end.
 */
package com.github.kr328.clash.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A grid of the account's server node names; only the first row shows until expanded. */
class NodePreviewView(context: Context) : LinearLayout(context) {
    /**
     * Changing expanded or nodes redraws nothing; call renderGrid afterwards.
     */
    var expanded = false
    var nodes: List<String> = emptyList()

    init {
        orientation = VERTICAL
    }

    fun renderGrid() {
        // Clearing first lets renderGrid run again without stacking old rows.
        removeAllViews()
        val density = resources.displayMetrics.density
        // Example: seven nodes show three chips collapsed; expanded, they give rows of 3, 3 and 1,
        // and the last row is padded with two blank cells.
        val shown = if (expanded) nodes else nodes.take(COLUMNS)
        for (row in shown.chunked(COLUMNS)) {
            val line = LinearLayout(context)
            for (name in row) {
                line.addView(TextView(context).apply {
                    text = name
                    textSize = 12f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER
                    setTextColor(Color.parseColor("#334155"))
                    background = GradientDrawable().apply {
                        cornerRadius = 8 * density
                        setColor(Color.parseColor("#E2E8F0"))
                    }
                    val pad = (6 * density).toInt()
                    setPadding(pad, pad, pad, pad)
                }, cell(density))
            }
            // Empty cells keep the columns of a short last row aligned.
            repeat(COLUMNS - row.size) { line.addView(View(context), cell(density)) }
            addView(line)
        }
    }

    /**
     * Zero width with weight 1 splits each row evenly, so every cell takes a third of the row
     * whatever its text.
     */
    private fun cell(density: Float) = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
        val m = (3 * density).toInt()
        setMargins(m, m, m, m)
    }

    companion object {
        const val COLUMNS = 3
    }
}
